/*
 * Lets vertical swipes in a chosen screen band reach child views instead of starting a page swipe.
 * The band only applies while the first page is showing. setBlindZone supplies the band as a {top,
 * bottom} pair of screen Y coordinates.
 */
package com.lordanix.xqw.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 公共ViewPager
 * 
 */
public class CommonViewPager extends ViewPager {
	
	/**
	 * A {top, bottom} pair of raw screen Y values, both inclusive; null disables the band.
	 */
	private int[] blindZone;
	
	public CommonViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public CommonViewPager(Context context){
		super(context);
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int y = Float.valueOf(ev.getRawY()).intValue();
		int itemNum = getCurrentItem();
		// Only touches on page 0 that fall inside the band are refused, and the pager keeps
		// watching later events. Every other touch uses normal ViewPager interception.
		if(itemNum==0&&blindZone!=null){
			if(y>=blindZone[0]&&y<=blindZone[1]){
				return false;
			} else {
				return super.onInterceptTouchEvent(ev);
			}
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}
	
	public void setBlindZone(int[] blindZone) {
		this.blindZone = blindZone;
	}
}
