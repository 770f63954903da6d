package com.lordanix.xqw.touchpic;

import android.os.Parcelable;
import android.view.View;

/**
 * 给 widget.ViewPager 提供页面。页面对象由 instantiateItem 创建并加进容器，
 * destroyItem 时移除；页数变化后对 ViewPager 调 requestLayout，它重新取 getCount。
 */
public abstract class PagerAdapter {

	/** 页数 */
	public abstract int getCount();

	/** 一次页面增删开始前调用 */
	public abstract void startUpdate(View container);

	/** 创建 position 的页面，加进 container，返回代表它的对象 */
	public abstract Object instantiateItem(View container, int position);

	/** 从 container 移除 position 的页面 */
	public abstract void destroyItem(View container, int position, Object object);

	/** 一次页面增删结束后调用 */
	public abstract void finishUpdate(View container);

	/** view 是否就是 object 代表的页面 */
	public abstract boolean isViewFromObject(View view, Object object);

	public abstract Parcelable saveState();

	public abstract void restoreState(Parcelable state, ClassLoader loader);
}
