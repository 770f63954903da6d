/*
 * Splits row work into making a holder per view type, inflating the view, linking holder to view,
 * and filling it from data.
 */
package com.lordanix.xqw.adatpter;

import android.view.LayoutInflater;
import android.view.View;

import java.util.List;

/**
 * 实现视图创建 数据绑定
 *
 * @param <V>
 *            视图持有对象
 */
public interface ViewCreator<V, E> {

    V getViewHolder(int viewType);

    View createView(LayoutInflater inflater, int viewType);

    void bindView(V holder, View view);

    void updateView(V holder, int viewType, List<E> data);

}
