/*
 * Renders list rows for ListBaseAdapter with a title, description, time and divider. The static
 * field from is shared by every instance and chooses how desc is written. The values "duihuan",
 * "zhongjiang" and "diaoyan" merge the time and item text into one sentence in desc. Any other
 * value, null included, fills title, desc and time separately.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.R;

public class CommonListAdapter extends ListBaseAdapter<CommonListAdapter.Data, CommonListAdapter.ViewHolder>{
	
	private Context context;
	protected int dividerRes;
	/**
	 * Static, so setting it changes the text format of every instance; it is read each time a row
	 * is filled.
	 */
	public static String from;
	
	public CommonListAdapter() { }
	
	public CommonListAdapter(Context context,ListView listView) {
		super(context, listView, R.layout.common_list_item, 0);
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

		viewHolder.desc = (TextView)convertView.findViewById(R.id.desc);
		viewHolder.desc.setTextAppearance(context, R.style.newFontStyleDesc);
		
		viewHolder.time = (TextView)convertView.findViewById(R.id.time);
		
		viewHolder.divider = (LinearLayout)convertView.findViewById(R.id.dividerResid);
	}

	@Override
	public void setViewContent(ViewHolder viewHolder, Data record, View convertView, int position) {
	    convertView.findViewById(R.id.contid).setBackgroundResource(R.drawable.my_faverate_list_item_sel_bg); // 设置背景图
		// Calling equals on the literal keeps a null from safe and sends it to the final else
		// branch.
		if ("duihuan".equals(from)){
			viewHolder.desc.setText(record.time+" 兑换了 "+record.desc);
		}else if ("zhongjiang".equals(from)){
			// With time "t", subjectTitle "S" and desc "D" this shows: t 参与了 "S" 获得了 D.
			viewHolder.desc.setText(record.time+" 参与了 \""+record.subjectTitle+"\""+" 获得了 "+record.desc);
		}else if ("diaoyan".equals(from)){
			viewHolder.desc.setText(record.time+" 参与了 \""+record.desc+"\"");
		}else{
			// Only this branch writes title and time; the three branches above set desc alone.
			viewHolder.desc.setText(record.desc);
			viewHolder.title.setText(record.title);
			viewHolder.time.setText(record.time);
		}
		
	    // 0 means no divider drawable; dividerRes is protected, so a subclass can change or clear
	    // it.
	    if(dividerRes!=0){
	    	viewHolder.divider.setBackgroundResource(dividerRes);
	    }
	}

	public final class ViewHolder {
		public TextView desc;
		public TextView title;
		public TextView time;
		public LinearLayout divider; //分割线
	}
	
	public final class Data {
		
		public String infoId;
		public String title;	
		public String desc;	
		public String time;
		public String subjectTitle;
	}

}
