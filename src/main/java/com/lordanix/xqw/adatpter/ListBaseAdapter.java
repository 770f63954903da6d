/*
 * Base class for list adapters that inflate one fixed row layout and recycle rows. On a new row,
 * getView inflates the layout, asks the subclass for a holder (getViewHolder), lets it look up the
 * row's widgets (bindView) and stores the holder as the row's tag. On every call it passes the
 * holder and that position's record to setViewContent. The row data lives in the public datalist,
 * which callers change directly before calling notifyDataSetChanged.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类: D 为一行的数据, VH 为一行的视图持有对象。
 * 子类创建持有对象(getViewHolder), 从行视图中找出控件(bindView), 再把数据填进去(setViewContent)。
 */
public abstract class ListBaseAdapter<D, VH> extends BaseAdapter {

	/** 列表数据, 使用者直接增删或替换 */
	public List<D> datalist = new ArrayList<D>();
	/** 所属的列表 */
	protected ListView listView;

	/**
	 * Stays null when the no-argument constructor is used, so such an instance must not be handed
	 * to a ListView.
	 */
	private LayoutInflater inflater;
	/** 行布局 */
	private int itemLayout;

	/**
	 * 只用来创建内部数据类(new XxxAdapter().new Data()), 不能用于显示。
	 */
	public ListBaseAdapter() {
	}

	/**
	 * @param context
	 * @param listView
	 *            所属的列表, 由调用者自己 setAdapter
	 * @param itemLayout
	 *            行布局
	 * @param flag
	 *            调用处都传 0, 不使用
	 */
	public ListBaseAdapter(Context context, ListView listView, int itemLayout, int flag) {
		this.listView = listView;
		this.itemLayout = itemLayout;
		this.inflater = LayoutInflater.from(context);
	}

	public abstract VH getViewHolder();

	public abstract void bindView(VH viewHolder, View convertView);

	public abstract void setViewContent(VH viewHolder, D record, View convertView, int position);

	@Override
	public int getCount() {
		return datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		VH holder;
		if (convertView == null) {
			// Passing the parent with attachToRoot false applies the row layout's own layout
			// params without attaching the row; the ListView adds the row itself.
			convertView = inflater.inflate(itemLayout, parent, false);
			holder = getViewHolder();
			bindView(holder, convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row still carries the holder from its first inflation, so only
			// setViewContent runs again for it.
			holder = (VH) convertView.getTag();
		}
		setViewContent(holder, datalist.get(position), convertView, position);
		return convertView;
	}
}
