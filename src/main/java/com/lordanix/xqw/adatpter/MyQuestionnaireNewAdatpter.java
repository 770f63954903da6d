/*
 * Shows the user's questionnaires, each row a title, an attendance count and a hidden bar of four
 * actions. Tapping a row toggles its bar. The open row's position is kept in mLastShowBottomBarPos
 * so setViewContent can restore the right bar when views are refilled, and the open bar's view is
 * kept in mLastShowBottomBar so a tap on another row can hide it at once; at most one bar is open.
 * The four actions only show a short toast.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.entity.QuestionnaireEntity;
import com.lordanix.xqw.R;

/**
 * 我的问卷
 */
public class MyQuestionnaireNewAdatpter extends ListBaseAdapter<QuestionnaireEntity, MyQuestionnaireNewAdatpter.MyViewHolder>
{
    private Context context;
    protected int dividerRes;

    /**
     * Position whose bar is open, or -1 when none; setViewContent shows the bar only for this
     * position, which also hides it on recycled views.
     */
    private int mLastShowBottomBarPos = -1;
    /**
     * Bar view last opened; a recycled view may now belong to another position, which is why
     * setViewContent decides visibility by the position field instead.
     */
    private View mLastShowBottomBar;

    // ==========================================================================

    public MyQuestionnaireNewAdatpter()
    {
        super();
    }

    public MyQuestionnaireNewAdatpter(Context context, ListView listview, int layout)
    {
        super(context, listview, layout, 0);

        this.context = context;
        // 分隔线
        this.dividerRes = R.drawable.my_faverate_list_line;
    }

    // ==========================================================================

    @Override
    public MyViewHolder getViewHolder()
    {
        return new MyViewHolder();
    }

    /**
     * Runs once per created row, so the item background and title style are set here rather than
     * on every refill.
     */
    @Override
    public void bindView(MyViewHolder myViewHolder, View convertView)
    {
        myViewHolder.myquestionnaire_ll = (LinearLayout) convertView.findViewById(R.id.myquestionnaire_ll);
        myViewHolder.myquestionnaire_ll.setBackgroundResource(R.drawable.my_faverate_list_item_sel_bg);
        myViewHolder.myquestionnaire_title = (TextView) convertView.findViewById(R.id.myquestionnaire_title);
        myViewHolder.myquestionnaire_title.setTextAppearance(context, R.style.firstLevTitle);
        myViewHolder.myquestionnaire_count = (TextView) convertView.findViewById(R.id.myquestionnaire_count);

        myViewHolder.ll_bottom_bar = (LinearLayout) convertView.findViewById(R.id.ll_bottom_bar);
        myViewHolder.myquestionnaire_edit_ll = (LinearLayout) convertView.findViewById(R.id.myquestionnaire_edit_ll);
        myViewHolder.myquestionnaire_share_ll = (LinearLayout) convertView.findViewById(R.id.myquestionnaire_share_ll);
        myViewHolder.myquestionnaire_result_ll = (LinearLayout) convertView.findViewById(R.id.myquestionnaire_result_ll);
        myViewHolder.myquestionnaire_delete_ll = (LinearLayout) convertView.findViewById(R.id.myquestionnaire_delete_ll);
        myViewHolder.dividerResid = (LinearLayout) convertView.findViewById(R.id.dividerResid);
    }

    @Override
    public void setViewContent(final MyViewHolder holder, final QuestionnaireEntity record, View convertView, final int position)
    {
        holder.myquestionnaire_title.setText(record.getTitle());
        holder.myquestionnaire_count.setText(record.getAttendNum());

        if (mLastShowBottomBarPos == position)
        {
            holder.ll_bottom_bar.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.ll_bottom_bar.setVisibility(View.GONE);
        }

        // A new listener on each refill captures the current holder and position, so a recycled
        // view toggles the position it now shows.
        convertView.setOnClickListener(new ItemClickListener(holder, position));
        holder.myquestionnaire_edit_ll.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Toast.makeText(context, "编辑", Toast.LENGTH_SHORT).show();

            }
        });
        holder.myquestionnaire_share_ll.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Toast.makeText(context, "分享", Toast.LENGTH_SHORT).show();

            }
        });
        holder.myquestionnaire_result_ll.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Toast.makeText(context, "结果", Toast.LENGTH_SHORT).show();

            }
        });
        holder.myquestionnaire_delete_ll.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Toast.makeText(context, "删除", Toast.LENGTH_SHORT).show();

            }
        });

        // 分隔线
        if (0 != dividerRes)
        {
            holder.dividerResid.setBackgroundResource(dividerRes);
        }
    }

    /**
     * Toggles one row's action bar, using the holder and position captured when the row was
     * filled.
     */
    private class ItemClickListener implements android.view.View.OnClickListener
    {
        private MyViewHolder holder;
        private int position;

        public ItemClickListener(MyViewHolder holder, int position)
        {
            this.holder = holder;
            this.position = position;
        }

        /**
         * Example: the bar is open on row 2 and row 5 is tapped; row 2's bar is hidden, row 5's is
         * shown and the position becomes 5. Tapping row 5 again hides it and sets the position to
         * -1, while mLastShowBottomBar still points at that bar. notifyDataSetChanged then refills
         * the visible rows to match the stored position.
         */
        @Override
        public void onClick(View v)
        {
            if (mLastShowBottomBar != null && mLastShowBottomBar != holder.ll_bottom_bar)
            {
                mLastShowBottomBar.setVisibility(View.GONE);
            }

            if (holder.ll_bottom_bar.getVisibility() == View.VISIBLE)
            {
                holder.ll_bottom_bar.setVisibility(View.GONE);
                mLastShowBottomBarPos = -1;
            }
            else
            {
                holder.ll_bottom_bar.setVisibility(View.VISIBLE);
                mLastShowBottomBarPos = position;
                mLastShowBottomBar = holder.ll_bottom_bar;
            }

            notifyDataSetChanged();
        }

    }

    /**
     * Holds one row's views, looked up once in bindView.
     */
    public final class MyViewHolder
    {
        /** 问卷title */
        public TextView myquestionnaire_title;
        /** 问卷参与人数 */
        public TextView myquestionnaire_count;
        public LinearLayout myquestionnaire_ll;
        public LinearLayout ll_bottom_bar;
        public LinearLayout myquestionnaire_edit_ll;
        public LinearLayout myquestionnaire_share_ll;
        public LinearLayout myquestionnaire_result_ll;
        public LinearLayout myquestionnaire_delete_ll;
        /** 分隔线 */
        public LinearLayout dividerResid;
    }

}
