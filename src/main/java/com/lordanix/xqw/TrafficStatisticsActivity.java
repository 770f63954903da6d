/*
 * Shows today's and this month's data traffic, split by day into mobile and Wi-Fi. With no stored
 * time, a dialog whose button dismisses it and closes the activity is shown instead. Otherwise,
 * when FileTools reports the time saved, a QueryTrafficTask thread fills per-day arrays. Its
 * handler prints today's total and gives the arrays to TrafficView. The view then calls
 * OnTrafficInited with the column width and the month sum.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.db.TrafficData;
import com.lordanix.xqw.utils.DateUtils;
import com.lordanix.xqw.utils.FileTools;
import com.lordanix.xqw.widget.TrafficView;
import com.lordanix.xqw.widget.listener.OnTrafficInitedListener;
import com.umeng.analytics.MobclickAgent;

import java.text.DecimalFormat;
import java.util.List;

public class TrafficStatisticsActivity extends BaseActivity implements
		OnTrafficInitedListener {
	private TextView todayTraffic;
	private TextView monthTraffic;
	/**
	 * Day of month, starting at 1; arrays are indexed with today - 1.
	 */
	private int today;
	private long todayData;
	private long[] gprs;
	private long[] wifi;
	private TrafficView trafficView;
	private HorizontalScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traffic_statistics);
		String time = TimeOperation.read(this);
		if (time == null) {
			String[] buttons = { getText(R.string.queding).toString() };
			ClickInterface[] ci = new ClickInterface[] { new ClickInterface() {

				@Override
				public void clickCallback() {
					mDialog.dismiss();
					finish();
				}

				@Override
				public void clickCallback(Object result) {

				}
			} };
			mDialog = showDialog(-1, getText(R.string.tishi).toString(),
					getText(R.string.no_native_time).toString(), buttons, ci);
		} else {
			initWidget();
		}
	}

	private void initWidget() {
		todayTraffic = (TextView) findViewById(R.id.today_traffic);
		monthTraffic = (TextView) findViewById(R.id.month_traffic);
		scrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
		trafficView = (TrafficView) findViewById(R.id.traffic_view);
		todayTraffic.setVisibility(View.VISIBLE);
		if (FileTools.isTimeSaved(getBaseContext())) {
			// Posting to the view's queue delays the query until the view is attached.
			trafficView.post(new Runnable() {

				@Override
				public void run() {
					new Thread(new QueryTrafficTask()).start();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("TrafficStatisticsActivity"); 
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("TrafficStatisticsActivity"); 
	}

	public void onUpClicked(View view) {
		finish();
	}

	@Override
	public void OnTrafficInited(int dataWidth, float sum) {
		// Scrolls so today's column is at the left edge, e.g. today 5 and width 40 give x = 160.
		scrollView.smoothScrollTo((today - 1) * dataWidth, 0);
		// Up to two decimals, e.g. 12.5 shows "12.5M" and 0.333 shows "0.33M".
		DecimalFormat df = new DecimalFormat("#0.##");
		monthTraffic.setText(new StringBuilder(String.valueOf(df.format(sum)))
				.append('M').toString());
	}

	private class QueryTrafficTask implements Runnable {

		@Override
		public void run() {
			DatabaseController dc = DatabaseController
					.getInstance(getBaseContext());
			// Days in this month size both arrays, e.g. 30 entries.
			int day = DateUtils.getCurrentMonthLastDay(getBaseContext());
			today = DateUtils.getDay(getBaseContext())[1];
			gprs = new long[day];
			wifi = new long[day];
			List<TrafficData> traffics = dc.queryByNoThanNow();
			// the last two characters of the date are the day of month
			for (TrafficData traffic : traffics) {
				// A date ending in "07" goes to index 6; a later row for the same day overwrites
				// an earlier one.
				int index = Integer.parseInt(traffic._DATE.substring(traffic._DATE.length() - 2)) - 1;
				gprs[index] = traffic._GPRS_SIZE;
				wifi[index] = traffic._WIFI_SIZE;
			}
			// Today's total in bytes, read by the handler on the UI thread.
			todayData = gprs[today - 1] + wifi[today - 1];
			traffics.clear();
			handler.sendEmptyMessage(0);
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DecimalFormat df = new DecimalFormat("#0.##");
			StringBuffer buffer = new StringBuffer();
			todayTraffic.setText(buffer
					.append(df.format(todayData / (float) (1024 * 1024)))
					.append('M').toString());
			trafficView.setOnTrafficInitedListener(TrafficStatisticsActivity.this);
			trafficView.updateView(gprs, wifi);
		}
	};
}
