/*
 * Auto-rotating banner pager over a public list of BannerImageView pages. After viewList is
 * assigned, init() attaches an adapter and a page listener. It also reports the pager's vertical
 * screen span to NewMainActivity.tabContent and starts a Timer. The Timer's background ticks are
 * sent through a Handler, which advances currentItem and wraps from the last page to the first.
 * The page listener feeds manual swipes back into currentItem, so the next tick continues from the
 * page the user picked.
 */
package com.lordanix.xqw.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.lordanix.xqw.NewMainActivity;
import com.lordanix.xqw.widget.BannerImageView;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 推荐控件
 * 
 */
public class RecommondViewPager extends ViewPager{

	public List<BannerImageView> viewList;
	private int currentItem = 0;
	// 定时装置
	private Timer timer = null;
	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the view. This lets setCurrentItem happen there rather than on the Timer thread.
	 */
	private Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Wraps around: with 3 views, currentItem 2 becomes 0, and 0 becomes 1.
				if(currentItem >= viewList.size()-1){
					currentItem = 0;
				}else{
					currentItem += 1;
				}
				setCurrentItem(currentItem);
				break;
			}
			
		}
	};
	
	public RecommondViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public RecommondViewPager(Context context){
		super(context);
	}
	
	/**
	 * viewList must be assigned before this call, since its size is read immediately. Any earlier
	 * timer is cancelled first, so a second init does not run two timers.
	 */
	public void init(){
		if(timer != null){
			timer.cancel();
		}
		setOffscreenPageLimit(viewList.size());
		// Posted so that the location and height are read after layout. Before layout the height
		// would be 0.
		post(new Runnable(){

			@Override
			public void run() {
				int[] location = new int[2];
				getLocationInWindow(location);
				// Turns {x, y} into {top, bottom}. For example, y 300 with height 400 gives {300,
				// 700}.
				location[0] = location[1];
				location[1] += getHeight();
				NewMainActivity.tabContent.setBlindZone(location);
			}
			
		});
		setAdapter(new ViewPagerAdapter());
		setOnPageChangeListener(new ViewPagerOnPageChangeListener());
		// 定时机制
		startTimer();
	}
	
	private void startTimer(){
		timer = new Timer();
		// The first tick comes after 1000 ms, then one every 4000 ms.
		timer.schedule(new TimerTask(){

			@Override
			public void run() {
				myHandler.sendEmptyMessage(0);
			}
			
		}, 1000, 4000);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Restarts rotation on reattach only if init has already set an adapter.
		if(timer == null && getAdapter() != null){
			startTimer();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if(timer != null){
			timer.cancel();
			timer = null;
		}
		// Drops ticks already queued, so a detached pager does not change page.
		myHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
	public class ViewPagerAdapter extends PagerAdapter{

		@Override
		public Object instantiateItem(View arg0, int arg1) {
			if(viewList != null){
				((ViewPager)arg0).addView(viewList.get(arg1));
			}
			return viewList.get(arg1);
		}

		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			if(viewList != null){
				((ViewPager)arg0).removeView(viewList.get(arg1));
			}
		
		}

		@Override
		public int getCount() {
			return viewList != null ? viewList.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
	}
	
	public class ViewPagerOnPageChangeListener implements OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int arg0) {
			currentItem = arg0;
		}
		
	}
	
}
