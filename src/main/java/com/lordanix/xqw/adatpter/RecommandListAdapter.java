/*
 * Fills recommendation rows with an image, title, star level, start time and attention count.
 * Images come from BitmapCache.getBitmapWithLruCache: a usable cached bitmap is drawn directly,
 * and otherwise the default drawable is shown while the download callback waits. The callback
 * writes to the holder captured for this fill, but first checks the view's tag against the url it
 * was made for, so a view reused for another row does not get the wrong image.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageUtil;
import com.lordanix.xqw.widget.StarLevelView;

public class RecommandListAdapter extends ListBaseAdapter<RecommandListAdapter.ListData, RecommandListAdapter.ViewHolder>
{
    private Context context;

    public RecommandListAdapter(Context context, ListView listView, int layout)
    {
        super(context, listView, layout, 0);
        this.context = context;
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
        viewHolder.star = (StarLevelView) convertView.findViewById(R.id.item_recommand_list_star);
        viewHolder.time = (TextView) convertView.findViewById(R.id.item_recommand_list_time);
        viewHolder.attention = (TextView) convertView.findViewById(R.id.item_recommand_list_attention);
    }

    @Override
    public void setViewContent(final ViewHolder viewHolder, ListData listData, View convertView, int position)
    {
        // A non-null return is drawn at once. Otherwise onLoad decodes the downloaded bytes and
        // sets them on this holder's image view if it still shows the same image url.
        final String url = listData.img;
        // The tag marks which url this view now shows; a refill for another row changes it, and
        // older callbacks then skip drawing.
        viewHolder.img.setTag(url);
        Bitmap bitmap = BitmapCache.getBitmapWithLruCache(context, listData.img, Constants.picCachePath,
            new HttpCallback<Bitmap>()
            {
                @Override
                public Bitmap onLoad(byte[] bytes)
                {
                    Bitmap binmap = null;
                    Log.d("success", "!!");
                    try
                    {
                        if (bytes != null && bytes.length > 0)
                        {
                            binmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                        // A failed decode gives null, and a tag that no longer equals url means
                        // the view now belongs to another row; both cases leave the view
                        // untouched.
                        if (binmap != null && url != null && url.equals(viewHolder.img.getTag()))
                        {
                            viewHolder.img.setBackgroundDrawable(ImageUtil.bitmapToDrawale(binmap));
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Returns null whether or not the decode succeeded.
                    return null;
                }

                @Override
                public void onUnLoad(Bitmap bitmap)
                {

                }

                @Override
                public void onLoadFail()
                {

                }
            });

        // A recycled bitmap cannot be drawn, so it is handled like a miss and the default drawable
        // is shown.
        if (bitmap != null && !bitmap.isRecycled())
        {
            viewHolder.img.setBackgroundDrawable(ImageUtil.bitmapToDrawale(bitmap));
        }
        else
        {
            viewHolder.img.setBackgroundResource(R.drawable.default_s);
        }
        viewHolder.title.setText(listData.title);
        viewHolder.star.setValue(listData.starLevl);
        viewHolder.time.setText(listData.startTime);
        // attention is an int, so it is turned into text first; passing the int alone would pick
        // the setText overload that takes a string resource id.
        viewHolder.attention.setText(listData.attention + "");

    }

    /**
     * Package-private fields, filled once per created row by bindView.
     */
    public class ViewHolder
    {
        ImageView img;
        TextView title;
        StarLevelView star;
        TextView time;
        TextView attention;
    }

    /**
     * Data for one row; starLevl goes to StarLevelView.setValue and attention is shown as a
     * number.
     */
    public static class ListData
    {
        public int id;
        public String img;
        public String title;
        public int starLevl;
        public String startTime;
        public int attention;
        public String pName;
    }
}
