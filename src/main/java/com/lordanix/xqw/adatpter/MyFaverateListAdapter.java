/*
 * Fills a ListView with favorite records, each row showing an icon, a title, a description and an
 * interest count followed by a fixed suffix. ListBaseAdapter calls getViewHolder and bindView to
 * look up a new row's views, then setViewContent to fill them for one record. The icon comes from
 * BitmapCache, either returned at once or drawn later by the onLoad callback, which finds the
 * row's ImageView again through its tag. When from equals "shoucang", each row gets a remove
 * button that asks for confirmation. A confirmed removal drops the record from datalist and sends
 * a delete request through doRequest, and only the newest such request is tracked in
 * cancelMyFaverateTask.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lordanix.xqw.BaseActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageUtil;
import com.lordanix.xqw.utils.StringUtil;

import java.lang.ref.WeakReference;

public class MyFaverateListAdapter extends ListBaseAdapter<MyFaverateListAdapter.Data, MyFaverateListAdapter.ViewHolder>
{
    /**
     * Used for styles, strings and dialogs; the remove dialog and the failure notice cast it to
     * BaseActivity, so it must be one whenever from is "shoucang".
     */
    private Context context;
    /**
     * Compared with "shoucang" in bindView and setViewContent; it must be set before rows are
     * created, because bindView is the only place the remove button is made visible.
     */
    public String from;
    /**
     * Sent as the userId query parameter of the delete request; a null value is appended by
     * StringBuilder as the text null.
     */
    public String userId;
    /**
     * Drawable for each row's divider; when it is 0, setViewContent leaves the divider's
     * background as the layout gives it.
     */
    protected int dividerRes;
    /**
     * Most recent delete request; doRequest cancels it before creating another, so this field
     * tracks only the newest one.
     */
    private AsyncHttpTask cancelMyFaverateTask;

    // ==========================================================================

    public MyFaverateListAdapter()
    {
        super();
    }

    /**
     * Passes 0 as the last argument to ListBaseAdapter and installs the default divider drawable.
     */
    public MyFaverateListAdapter(Context context, ListView listview, int layout)
    {
        super(context, listview, layout, 0);

        this.context = context;
        // 分隔线
        this.dividerRes = R.drawable.my_faverate_list_line;
    }

    // ==========================================================================

    @Override
    public ViewHolder getViewHolder()
    {
        return new ViewHolder();
    }

    /**
     * Runs once for each newly created row view. The remove button is only ever made visible here,
     * never hidden again, so changing from after rows exist leaves old rows as they were.
     */
    @Override
    public void bindView(ViewHolder viewHolder, View convertView)
    {
        viewHolder.icon = (ImageView) convertView.findViewById(R.id.infoicon);
        viewHolder.title = (TextView) convertView.findViewById(R.id.title);
        viewHolder.title.setTextAppearance(context, R.style.firstLevTitle);
        viewHolder.desc = (TextView) convertView.findViewById(R.id.desc);
        viewHolder.desc.setTextAppearance(context, R.style.firstLevDesc);
        viewHolder.interest = (TextView) convertView.findViewById(R.id.interest);
        viewHolder.cancelFaverate = (ImageView) convertView.findViewById(R.id.cancel_faverate);
        if ("shoucang".equals(from))
        {
            viewHolder.cancelFaverate.setVisibility(View.VISIBLE);
        }
        viewHolder.divider = (LinearLayout) convertView.findViewById(R.id.dividerResid);
    }

    /**
     * The icon's tag is set to the record's icon url before the cache lookup, so a later callback
     * can find this row by tag. A bitmap returned at once is scaled to the parent's layout size
     * and drawn; otherwise the default drawable stays until onLoad draws the download.
     */
    @Override
    public void setViewContent(ViewHolder viewHolder, final Data record, View convertView, final int position)
    {
        convertView.findViewById(R.id.contid).setBackgroundResource(R.drawable.my_faverate_list_item_sel_bg);
        viewHolder.icon.setTag(record.icon);
        String filePath = Constants.picCachePath;
        Bitmap bitmap = BitmapCache.getBitmapSingleTask(context, record.icon, filePath, new HttpCallback<Bitmap>()
        {

            @Override
            public Bitmap onLoad(byte[] bytes)
            {
                // The view is looked up by tag instead of using viewHolder, because by the time
                // the bytes arrive the row may be showing another record; null means no row still
                // shows this url, and then nothing is drawn.
                ImageView imv = (ImageView) listView.findViewWithTag(record.icon);
                Bitmap bitmap0 = null;
                if (bytes != null && bytes.length > 0)
                {
                    bitmap0 = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
                if (imv != null)
                {
                    // An empty icon url shows the default drawable and makes the callback return
                    // null instead of the decoded bitmap.
                    if (StringUtil.isEmpty(record.icon))
                    {
                        bitmap0 = null;
                        imv.setBackgroundResource(R.drawable.default_s);
                    }
                    else
                    {
                        // Scaling uses the parent's layout params width and height, not its
                        // measured size.
                        View parent = (View) imv.getParent();

                        // 图片宽高等比例缩放
                        WeakReference<Bitmap> bitmapWid = new WeakReference<Bitmap>(ImageUtil.prorate(bitmap0, parent
                            .getLayoutParams().width, parent.getLayoutParams().height));

                        Bitmap bitmap = bitmapWid.get();
                        if (bitmap != null)
                        {
                            imv.setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }
                    }

                }
                // Returns the unscaled decode, or null when the bytes were empty or the icon url
                // was empty.
                return bitmap0;
            }

            @Override
            public void onUnLoad(Bitmap bitmap)
            {

            }

            @Override
            public void onLoadFail()
            {
                Log.d("exception", "!!");
            }
        });
        if (bitmap != null)
        {
            View parent = (View) viewHolder.icon.getParent();
            // 图片宽高等比例缩放
            WeakReference<Bitmap> bitmapWid = new WeakReference<Bitmap>(ImageUtil.prorate(bitmap, parent
                .getLayoutParams().width, parent.getLayoutParams().height));

            Bitmap bitmap0 = bitmapWid.get();
            if (bitmap0 != null)
            {
                viewHolder.icon.setBackgroundDrawable(new BitmapDrawable(bitmap0));
            }

        }
        else
        {
            viewHolder.icon.setBackgroundResource(R.drawable.default_s);
        }
        viewHolder.desc.setText(record.desc);
        viewHolder.title.setText(record.title);
        // A null interest is appended as the text null before the suffix.
        viewHolder.interest.setText(new StringBuilder().append(record.interest).append("\u5173\u6ce8").toString());

        // The click listener is set only in this mode; in any other mode the button stays hidden
        // and gets no listener.
        if ("shoucang".equals(from))
        {
            viewHolder.cancelFaverate.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The dialog takes parallel arrays: titles[i] labels the button whose action
                    // is listennrs[i], so index 0 confirms the removal and index 1 does nothing.
                    String titles[] = new String[2];
                    titles[0] = context.getText(R.string.queding).toString();
                    titles[1] = context.getText(R.string.quxiao).toString();

                    ClickInterface listennrs[] = new ClickInterface[2];

                    listennrs[0] = new ClickInterface()
                    {
                        @Override
                        public void clickCallback()
                        {
                            // The row leaves the list at once, without waiting for the server;
                            // position is the value captured when this row was last filled.
                            datalist.remove(position);
                            notifyDataSetChanged();

                            doRequest(record.infoId);
                        }

                        @Override
                        public void clickCallback(Object obj)
                        {

                        }
                    };
                    listennrs[1] = new ClickInterface()
                    {
                        @Override
                        public void clickCallback()
                        {
                        }

                        @Override
                        public void clickCallback(Object obj)
                        {

                        }
                    };

                    // 显示询问对话框
                    ((BaseActivity) context).showDialog(
                        -1,
                        context.getText(R.string.tishi).toString(),
                        context.getText(R.string.remove_collect).toString(),
                        titles,
                        listennrs);
                }
            });
        }

        // 分隔线
        if (0 != dividerRes)
        {
            viewHolder.divider.setBackgroundResource(dividerRes);
        }

    }

    // ==========================================================================

    private void doRequest(String infoId)
    {
        // Cancels the previous task, if any, before creating the new one, so at most one delete
        // request is held by this adapter.
        if (cancelMyFaverateTask != null)
        {
            cancelMyFaverateTask.cancel(true);
            cancelMyFaverateTask = null;
        }

        cancelMyFaverateTask = new AsyncHttpTask(context, new CancelMyFaverateListener());

        // 设置request数据
        StringBuilder url = new StringBuilder();
        // Builds the addFavorite url under Constants.DOMAIN with method=delete; infoId and userId
        // are appended as they are.
        url.append(Constants.DOMAIN).append("api/addFavorite?apiKey=").append("YOUR_API_KEY").append(
            "&favoriteId=").append(infoId).append("&userId=").append(userId).append("&method=delete");
        Log.d("delete_collect=============", "url=" + url);
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url.toString();
        cancelMyFaverateTask.setHttpRequsetInfo(requsetInfo);

        // 通过网络连接管理器提交Request请求
        ConnectionManager.getInstance().commitSession(cancelMyFaverateTask);
    }

    // ==========================================================================
    // 回调监听Listener
    // ==========================================================================

    public class CancelMyFaverateListener implements HttpCallback<String>
    {
        /**
         * Only logs the response text and returns an empty string; a null result makes new String
         * throw, and that exception is printed and ignored.
         */
        @Override
        public String onLoad(byte[] result)
        {
            try
            {
                String jsonString = new String(result);
                Log.d("delete_collect=============", "jsonString=" + jsonString);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Passes a Message with what = 1 to baseWarnNotice; the row removed before the request is
         * not put back.
         */
        @Override
        public void onLoadFail()
        {
            Message msg = new Message();
            msg.what = 1;
            ((BaseActivity) context).baseWarnNotice(msg);
        }

        @Override
        public void onUnLoad(String obj)
        {

        }
    }

    /**
     * Holds one row's views, looked up once in bindView and reused by every later setViewContent
     * for that row.
     */
    public final class ViewHolder
    {
        public ImageView icon;
        public TextView title;
        public TextView desc;
        public TextView interest;
        public ImageView cancelFaverate;
       
        /** 分隔线 */
        public LinearLayout divider;
    }

    /**
     * One favorite record; setViewContent reads infoId for the delete request, icon as both image
     * url and view tag, and title, desc and interest as row text.
     */
    public final class Data
    {
        public String infoId;
        public String subjectId;
        public String tradeId;
        /** 标题 */
        public String title;
        /** 描述 */
        public String desc;
        /** 图标 */
        public String icon;
        // 关注人流量
        public String interest;
        public int sortTop;
        public String voteType;
    }

}
