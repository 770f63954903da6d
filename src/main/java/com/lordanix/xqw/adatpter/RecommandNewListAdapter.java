/*
 * Fills rows with an image, a title, a colored type label and an introduction. Images are handed
 * to a FinalBitmap instance made in the constructor, whose display call takes the image view and
 * the url. A type of "1" gives the first label text and color, and any other value gives the
 * second pair.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.afinalbitmap.FinalBitmap;

public class RecommandNewListAdapter extends ListBaseAdapter<RecommandNewListAdapter.ListData, RecommandNewListAdapter.ViewHolder>
{
    private Context context;
    private FinalBitmap bitmap;

    public RecommandNewListAdapter(Context context, ListView listView, int layout)
    {
        super(context, listView, layout, 0);
        this.context = context;
        // On a new instance the field is still null, so each adapter creates its own FinalBitmap
        // here.
        if (bitmap == null)
        {
            bitmap = FinalBitmap.create(context);
        }
    }

    @Override
    public ViewHolder getViewHolder()
    {
        return new ViewHolder();
    }

    @Override
    public void bindView(ViewHolder viewHolder, View convertView)
    {
        viewHolder.img = (ImageView) convertView.findViewById(R.id.item_recommand_list_img);
        viewHolder.title = (TextView) convertView.findViewById(R.id.item_recommand_list_title);
        viewHolder.type = (TextView) convertView.findViewById(R.id.type);
        viewHolder.introduction = (TextView) convertView.findViewById(R.id.introduction);
    }

    @Override
    public void setViewContent(final ViewHolder viewHolder, ListData listData, View convertView, int position)
    {
        bitmap.display(viewHolder.img, listData.img);
        viewHolder.title.setText(listData.title);
        // type must not be null, since equals is called on it; "1" picks the first text here and
        // the first color on the next line.
        viewHolder.type.setText(listData.type.equals("1") ? "调研" : "投票");
        viewHolder.type.setBackgroundColor(listData.type.equals("1") ? 0xFFC0624C : 0xFFE8C556);
        // A fixed escaped character is placed before desc; a null desc shows as the text null.
        viewHolder.introduction.setText("\u3000" + listData.desc);

    }

    public class ViewHolder
    {
        ImageView img;
        TextView title;
        TextView type;
        TextView introduction;
    }

    public static class ListData
    {
        public int id;
        public String img;
        public String title;
        public String desc;
        /** 类型:1调研 */
        public String type;
        public String voteType;
    }
}
