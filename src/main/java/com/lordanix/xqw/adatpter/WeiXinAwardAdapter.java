/*
 * Backs a list of award coupons, each row a string map with "id", "time", "status" and "prize".
 * getView inflates a new row, writes time and prize, and styles the button by status. Only a
 * claimable row passes its id to the owner's ReceiveOnClickListener when the button is pressed.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 卡券类型adapter
 * 
 */
public class WeiXinAwardAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	private ReceiveOnClickListener receiveOnClickListener;

	/**
	 * The caller's list, kept as given; a null argument becomes an empty list, so getCount returns
	 * 0.
	 */
	private List<Map<String, String>> mList;

	public WeiXinAwardAdapter(Context context, List<Map<String, String>> list,
			ReceiveOnClickListener receiveOnClickListener) {
		this.context = context;
		this.receiveOnClickListener = receiveOnClickListener;
		this.mInflater = LayoutInflater.from(context);
		if (list != null) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}

	}

	public int getCount() {
		return mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (getCount() == 0) {
			return null;
		}
		ViewHolder holder = null;
		// the row view is inflated anew on every call, convertView is not reused
		if (true) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_wexin_adapter, null);
			holder.lqBtn = (Button) convertView.findViewById(R.id.lqBtn);
			holder.dateView = (TextView) convertView.findViewById(R.id.dateView);
			holder.prizeView = (TextView) convertView.findViewById(R.id.PrizeView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (mList != null && !mList.isEmpty()) {
			Map<String, String> map = (Map<String, String>) mList.get(position);
			final String id = map.get("id");
			final String time = map.get("time");
			// Every map must hold a "status" entry, since equals is called on it directly; a
			// missing key throws when the row is bound.
			final String status = map.get("status");
			final String prize = map.get("prize");
			holder.dateView.setText(time);
			holder.prizeView.setText(prize);
			// "0" means claimable ("领取"), "1" already claimed ("已领取"), "2" expired ("已过期"); any
			// other value keeps the layout's default button look.
			if (status.equals("0")) {
				holder.lqBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lq_award_btn));
				holder.lqBtn.setText("领取");
			} else if (status.equals("1")) {
				holder.lqBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.award_lq));
				holder.lqBtn.setText("已领取");
			} else if (status.equals("2")) {
				holder.lqBtn.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.award_lq));
				holder.lqBtn.setText("已过期");
			}
			holder.lqBtn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View arg0) {
					// Tests the status captured at bind time, so a row bound as "1" or "2" stays
					// inert even if its map later changes, until the row is rebound.
					if (status.equals("0")) {
						receiveOnClickListener.OnClickListener(id);
					}
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {

		public Button lqBtn;
		public TextView prizeView;
		public TextView dateView;

	}

	public interface ReceiveOnClickListener {
		public void OnClickListener(String id);
	}

}
