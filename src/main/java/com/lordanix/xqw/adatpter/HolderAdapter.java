/*
 * A generic list adapter that hands view work to a ViewCreator, with V as the holder type and E as
 * the item type. When no recycled view is given, getView gets a holder and a new view from the
 * creator, binds them and tags the view with the holder. It then always calls updateView with the
 * position and the whole data list. update swaps in a list by reference, add appends and creates a
 * list when none exists, and clear empties the list without notifying.
 */
package com.lordanix.xqw.adatpter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class HolderAdapter<V ,E> extends BaseAdapter{

	private LayoutInflater mInflater;
    private ViewCreator<V, E> mCreator;
    /**
     * Null until the first update or add; getCount returns 0 and getItem returns null while it is
     * null.
     */
    private List<E> mDataCache;

    public HolderAdapter(LayoutInflater inflater, ViewCreator <V,E> creator) {
        mInflater = inflater;
        mCreator = creator;
    }

    /**
     * 更新整个数据列表
     * @param data
     */
    public void update(List<E> data) {
        // The list is stored by reference, so later clear or add calls change the caller's list
        // too.
        mDataCache = data;
        this.notifyDataSetChanged();
    }
    /**
     * 清空
     */
    public void clear() {
    	// Empties the list but does not call notifyDataSetChanged, so the view refreshes only
    	// after a later update or add.
    	if(mDataCache != null){
    		mDataCache.clear();
    	}
    }
    
    /**
     * 增加一组数据
     * @param set
     */
    public void add(List<E> set){
    	if(mDataCache == null){
    		mDataCache = new ArrayList<E>();
    	} 
    	mDataCache.addAll(set);
    	this.notifyDataSetChanged();
    }
    
    /**
     * 增加一项
     * @param item
     */
    public void add(E item){
    	if(mDataCache == null){
    		mDataCache = new ArrayList<E>();
    	} 
    	mDataCache.add(item);
    	this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mDataCache == null? 0 : mDataCache.size();
    }

    @Override
    public E getItem(int position) {
        return mDataCache == null? null : mDataCache.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	  
        V holder;
        if (convertView == null) {
        	// The holder is created before the view, and bindView ties the holder's fields to the
        	// new view.
        	holder = mCreator.getViewHolder(position);
            convertView = mCreator.createView(mInflater, position);
            mCreator.bindView(holder, convertView);
            convertView.setTag(holder);
        } else {
            // Relies on every recycled view having been tagged with a V holder in the branch
            // above.
            holder = (V) convertView.getTag();
        }
        
        // Receives the whole list rather than one item, so the creator picks the item for the
        // position itself.
        mCreator.updateView(holder, position, mDataCache);
        return convertView;
    }
  
}
