/*
 * Lists news items with a title, time and description, and reports two view types by looking up
 * each position in set. addSeparatorItem records the current last position as the SEPARATOR type,
 * and all other positions are ITEM. getView inflates list_new_item and builds a New holder in the
 * ITEM case, then fills the holder from the item at that position.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.domain.NewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 
 *新闻列表的适配器
 */
public class ListNewsItemAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;

	/**
	 * Replaced by the caller's list in the two-argument constructor; the one-argument constructor
	 * keeps this empty list.
	 */
	private List<NewItem> listItem = new ArrayList<NewItem>();
	
	private final static int TYPE_MAX_COUNT = 2;
	
	/**
	 * Holds Integer positions that getItemViewType reports as SEPARATOR.
	 */
	private final TreeSet set = new TreeSet();
	private final Map map = new HashMap();
	private static final int ITEM = 0;
	private static final int SEPARATOR = 1;
	
	public ListNewsItemAdapter(Context context) {

		inflater = LayoutInflater.from(context);
	}

	
	public ListNewsItemAdapter(Context context, List _itemList) {
	    inflater = LayoutInflater.from(context);
	    // The list is kept by reference, so items the caller adds later are counted by getCount.
	    this.listItem = _itemList;
	  
	  }
	
	
	public void addSeparatorItem(){
		// Marks the last position: with 4 items, position 3 becomes a separator, so call it right
		// after adding the item to mark.
		set.add(this.listItem.size() - 1);
		notifyDataSetChanged();
	}
	
		
	@Override
	public int getItemViewType(int position) {
		// Integer.valueOf matches the Integer that autoboxing stored in the set.
		return this.set.contains(Integer.valueOf(position)) ? SEPARATOR : ITEM;
	}
	
	@Override
	public int getViewTypeCount() {
		// ListView keeps a separate pool of recycled views for each type, so getItemViewType must
		// return only 0 or 1.
		return TYPE_MAX_COUNT;
	}
	
	
	@Override
	public int getCount() {

		return listItem.size();
	}

	@Override
	public Object getItem(int position) {

		return listItem.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		New _new = null;
		if (convertView == null){
			switch (type) {
			  case ITEM:
				  _new = new New();
				  convertView = inflater.inflate(R.layout.list_new_item, null);
				  _new.title = (TextView) convertView.findViewById(R.id.title);
				  _new.time = (TextView) convertView.findViewById(R.id.time);
				  _new.desc = (TextView) convertView.findViewById(R.id.desc);
				  break;
			  default:
				  break;
			}
			// The tag holds the New holder so a recycled row skips the findViewById lookups.
			convertView.setTag(_new);
		}else{
			_new = (New) convertView.getTag();
		}
		_new.title.setText(listItem.get(position).getTitle());
		_new.time.setText(listItem.get(position).getTime());

		_new.desc.setText(listItem.get(position).getDesc());
		return convertView;
	}

	public final class New {
		public TextView title;
		public TextView time;

		public TextView desc;
	}

}
