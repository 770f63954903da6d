/*
 * Renders numbered comment rows for ListBaseAdapter, which gets holders from getViewHolder, fills
 * them through bindView and sets each row's data through setViewContent. Each row shows the
 * author, the comment text, the time, and a floor label made of position+1 followed by "楼". The
 * three style fields are passed to setTextAppearance for the matching text views.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.R;

public class CommentContListAdapter extends ListBaseAdapter<CommentContListAdapter.Data, CommentContListAdapter.ViewHolder>{
	
	private Context context;
	/**
	 * Style resource ids given to setTextAppearance in bindView for the text, author and time
	 * views.
	 */
	private int commentContStyle;		//评论主体
	private int commentAuthorStyle;			//评论人
	private int commentTimeStyle;			//评论时间
	
	public CommentContListAdapter() { }
	
	public CommentContListAdapter(Context context,ListView listView) {
		super(context, listView, R.layout.comment_list_item, 0);
		this.context = context;
	}
	
	@Override
	public ViewHolder getViewHolder() {
		return new ViewHolder();
	}

	@Override
	public void bindView(ViewHolder viewHolder, View convertView) {
		// Looks up the views and applies the text styles, so setViewContent only has to set text.
		viewHolder.commentCont = (TextView)convertView.findViewById(R.id.commentCont);
		viewHolder.commentCont.setTextAppearance(context, commentContStyle);
		
		viewHolder.commentAuthor = (TextView)convertView.findViewById(R.id.commentAuthor);
		viewHolder.commentAuthor.setTextAppearance(context, commentAuthorStyle);

		viewHolder.commentTime = (TextView)convertView.findViewById(R.id.commentTime);
		viewHolder.commentTime.setTextAppearance(context, commentTimeStyle);
		
		viewHolder.divider = (LinearLayout)convertView.findViewById(R.id.dividerResid);
		viewHolder.floor = (TextView)convertView.findViewById(R.id.floor);
	}

	@Override
	public void setViewContent(ViewHolder viewHolder, Data record, View convertView, int position) {
	    convertView.findViewById(R.id.contid);
			viewHolder.commentAuthor.setText(record.commentAuthor);
			viewHolder.commentCont.setText(record.commentCont);
			viewHolder.commentTime.setText(record.commentTime);
		  	// Position 0 shows "1楼", position 4 shows "5楼", so the number follows list order and
		  	// not any field of the record.
		  	viewHolder.floor.setText((position+1)+"楼");	    
	    
	}

	public final class ViewHolder {
		public TextView commentCont;
		public TextView commentAuthor;
		public TextView commentTime;
		public LinearLayout divider; //分割线
		public TextView floor;
	}
	
	/**
	 * Its three strings are copied unchanged into the row's TextViews by setViewContent.
	 */
	public final class Data {
		public String commentCont;	//评论内容
		public String commentAuthor;	//评论人
		public String commentTime;	//评论时间
	}

}
