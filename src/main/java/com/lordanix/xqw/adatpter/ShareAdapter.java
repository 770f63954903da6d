/*
 * Shows share targets as rows with an icon and a label. Each map holds an "icon" drawable id and a
 * "title" string-resource id. The caller's list is kept as is (or an empty list when null is
 * passed), and rows are recycled through a ViewHolder.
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

/**
 * 分享平台列表：每项是 {"icon": 图标 drawable, "title": 名称 string}
 */
public class ShareAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Map<String, Object>> mList;

	public ShareAdapter(Context context, List<Map<String, Object>> list) {
		this.mInflater = LayoutInflater.from(context);
		if (list != null) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, Object>>();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Inflated without a parent, so the layout params on the root of share_item are
			// ignored.
			convertView = mInflater.inflate(R.layout.share_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.title = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = mList.get(position);
		// Both values are unboxed from Integer: a missing key throws NullPointerException, and a
		// value of another type throws ClassCastException. The title must be a string resource id,
		// not text, because setText(int) looks the text up as a resource.
		holder.icon.setImageResource((Integer) map.get("icon"));
		holder.title.setText((Integer) map.get("title"));
		return convertView;
	}

	private static class ViewHolder {
		ImageView icon;
		TextView title;
	}
}
