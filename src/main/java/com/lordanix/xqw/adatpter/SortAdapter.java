/*
 * Lists items from InvestigationStartActivity, each row showing the item's number and name and,
 * when one is set, its sort number. The list passed in is kept by reference, so changes the caller
 * makes show after notifyDataSetChanged, and a null list becomes an empty one. Tapping a row
 * reports its position, number and current sort value to the OnSortClick given at construction.
 */
package com.lordanix.xqw.adatpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lordanix.xqw.InvestigationStartActivity;
import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改排序栏目
 */
public class SortAdapter extends BaseAdapter
{
    private Context pContext;
    private LayoutInflater mInflater;
    private List<InvestigationStartActivity.Item> mList;
    /**
     * Must not be null, because each row's click calls it without a check.
     */
    private OnSortClick sortClick;

    public SortAdapter(Context pContext, List<InvestigationStartActivity.Item> pList, OnSortClick sortClick)
    {
        this.pContext = pContext;
        this.sortClick = sortClick;
        this.mInflater = LayoutInflater.from(pContext);
        if (null != pList)
            this.mList = pList;
        else
            this.mList = new ArrayList<InvestigationStartActivity.Item>();
    }

    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // With no items there is nothing to show, so null is returned.
        if (getCount() == 0)
        {
            return null;
        }

        ViewHolder holder = null;
        // rows are always inflated anew, never recycled
        if (true)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_sort, null);
            holder.sortView = (TextView) convertView.findViewById(R.id.sortView);
            holder.itemNameView = (TextView) convertView.findViewById(R.id.itemNameView);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        if (mList == null || mList.isEmpty())
        {
            return convertView;
        }
        final InvestigationStartActivity.Item info = mList.get(position);
        holder.itemNameView.setText(info.no + "、" + info.itemName);
        // Both 0 and 999999 mean no sort number is set, so the label is hidden; INVISIBLE rather
        // than GONE keeps its space, so the names stay aligned.
        if (info.sortItem == 0 || info.sortItem == 999999)
        {
            holder.sortView.setVisibility(View.INVISIBLE);
        }
        else
        {
            holder.sortView.setVisibility(View.VISIBLE);
            holder.sortView.setText(String.valueOf(info.sortItem));
        }
        // The listener captures position and this item, so the callback receives the values from
        // when the row was drawn.
        convertView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                sortClick.sortClick(position, info.no, info.sortItem);
            }
        });

        return convertView;
    }

    /**
     * Receives the tapped row's list position, the item's no, and its sort value, which is 0 or
     * 999999 when unset.
     */
    public interface OnSortClick
    {
        public void sortClick(int position, String no, int sort);
    }

    private static class ViewHolder
    {
        public TextView itemNameView;
        public TextView sortView;
    }

}
