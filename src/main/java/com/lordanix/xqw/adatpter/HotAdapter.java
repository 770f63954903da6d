/*
 * Feeds a list view with rows built from string maps: each row shows an image loaded through
 * FinalBitmap from the "img" value, plus a title, a description and a "start ~ end" time range.
 * The adapter keeps the caller's list object rather than a copy, so rows the caller adds appear
 * after notifyDataSetChanged. Row views are recycled, and a ViewHolder stored as the view's tag
 * saves repeated findViewById calls.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.lordanix.xqw.R;
import com.lordanix.xqw.afinalbitmap.FinalBitmap;

/**
 * 热门活动列表：每项是 HotActivity 解析出的 map（img、title、desc、startTime、endTime …）
 */
public class HotAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The caller's own list, or a new empty list when null was passed, so getCount never has to
	 * check for null.
	 */
	private List<Map<String, String>> mList;
	private FinalBitmap bitmap;

	/**
	 * 用传入的 list 本身，调用者往里加数据后 notifyDataSetChanged 即可显示
	 */
	public HotAdapter(Context context, List<Map<String, String>> list) {
		this.mInflater = LayoutInflater.from(context);
		if (list != null) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
		// Each adapter gets its own FinalBitmap, so the placeholders set here apply only to it;
		// the memory cache and download threads behind it are static and shared.
		bitmap = FinalBitmap.create(context);
		bitmap.configLoadingImage(R.drawable.default_pic);
		bitmap.configLoadfailImage(R.drawable.default_pic);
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null root, the layout params declared on the row layout's root element are
			// not applied.
			convertView = mInflater.inflate(R.layout.item_hot, null);
			holder.img = (ImageView) convertView.findViewById(R.id.hotImg);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.desc = (TextView) convertView.findViewById(R.id.dec);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, String> map = mList.get(position);
		// FinalBitmap records this url as the newest one for this ImageView, so an older download
		// that finishes later for a recycled row is dropped.
		bitmap.display(holder.img, map.get("img"));
		holder.title.setText(map.get("title"));
		holder.desc.setText(map.get("desc"));
		// String concatenation turns a missing key into the text "null"; e.g. startTime "a" with
		// no endTime shows "a ~ null".
		holder.time.setText(map.get("startTime") + " ~ " + map.get("endTime"));
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		TextView title;
		TextView desc;
		TextView time;
	}
}
