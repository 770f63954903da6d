/*
 * Renders message rows for ListBaseAdapter, each showing a title and a time. bindView looks up the
 * views once and fixes the title style and color. setViewContent sets the row background and the
 * two texts, and sets the divider drawable when dividerRes is nonzero.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.R;

public class MessageListAdapter extends ListBaseAdapter<MessageListAdapter.Data, MessageListAdapter.ViewHolder>{
	
	private Context context;
	protected int dividerRes;
	public static String from;
	
	public MessageListAdapter() { }
	
	public MessageListAdapter(Context context,ListView listView) {
		super(context, listView, R.layout.message_list_item, 0);
		this.context = context;
		// A nonzero value makes setViewContent set this drawable as the divider background.
		this.dividerRes = R.drawable.my_faverate_list_line;
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new ViewHolder();
	}

	@Override
	public void bindView(ViewHolder viewHolder, View convertView) {
		viewHolder.title = (TextView)convertView.findViewById(R.id.title);
		viewHolder.title.setTextAppearance(context, R.style.fontStyleTitle);
		// Set after setTextAppearance so this fixed color replaces the color taken from the style.
		viewHolder.title.setTextColor(Color.parseColor("#406499"));
		
		viewHolder.time = (TextView)convertView.findViewById(R.id.time);
		
		viewHolder.divider = (LinearLayout)convertView.findViewById(R.id.dividerResid);
	}

	@Override
	public void setViewContent(ViewHolder viewHolder, Data record, View convertView, int position) {
	    // The background is set again on every fill, so recycled rows get it too.
	    convertView.findViewById(R.id.contid).setBackgroundResource(R.drawable.my_faverate_list_item_sel_bg); // 设置背景图
			viewHolder.title.setText(record.title);
			viewHolder.time.setText(record.time);
	    
	    // 0 means no divider drawable; dividerRes is protected, so a subclass can change or clear
	    // it.
	    if(dividerRes!=0){
	    	viewHolder.divider.setBackgroundResource(dividerRes);
	    }
	}

	public final class ViewHolder {
		public TextView title;
		public TextView time;
		public LinearLayout divider; //分割线
	}
	
	/**
	 * Of its fields, setViewContent shows only title and time.
	 */
	public final class Data {
		
		public String infoId;
		public String title;	
		public String time;
		public String subjectTitle;
	}

}
