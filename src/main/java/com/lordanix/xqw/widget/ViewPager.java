/*
 * Places each created page side by side at position * (width + pageMargin) and moves between pages
 * by scrolling this view horizontally. populate keeps mItems, the adapter objects for mCurItem and
 * its neighbours, in step with the adapter through startUpdate, instantiateItem, destroyItem and
 * finishUpdate, and onMeasure runs it so a changed count takes effect. Drags set scrollX directly;
 * on release determineTargetPage picks a page, populate runs, and settleTo animates with a
 * Scroller stepped by a posted Runnable, with the listener told of selection, offset and state
 * changes.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lordanix.xqw.touchpic.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 左右翻页的容器，页面来自 touchpic.PagerAdapter。只保留当前页和左右各一页。
 * 页与页之间留 pageMargin 像素的间隔，可画 pageMarginDrawable。
 * 页数变化后 requestLayout 即可，测量时会重新取 getCount 补上页面。
 */
public class ViewPager extends ViewGroup {

	/** 翻页状态：静止、拖动中、自动滑向目标页 */
	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;
	private static final int SCROLL_STATE_SETTLING = 2;

	/**
	 * The fling limits are in dp and become pixels in the constructor.
	 */
	private static final int MAX_SETTLE_DURATION = 400; // ms
	private static final int MIN_FLING_VELOCITY = 400; // dp/s
	private static final int MIN_FLING_DISTANCE = 25; // dp

	private PagerAdapter mAdapter;
	/**
	 * At most three entries, for positions mCurItem - 1 to mCurItem + 1 within the adapter range.
	 */
	private final List<ItemInfo> mItems = new ArrayList<ItemInfo>();
	private int mCurItem;
	private int mPageMargin;
	private Drawable mMarginDrawable;
	private OnPageChangeListener mOnPageChangeListener;

	private final Scroller mScroller;
	private int mScrollState = SCROLL_STATE_IDLE;
	/**
	 * True only while onMeasure runs populate; makes addView skip requestLayout.
	 */
	private boolean mInLayout;

	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private final int mFlingDistance;
	private VelocityTracker mVelocityTracker;
	private boolean mHaveDown;
	private boolean mIsBeingDragged;
	/**
	 * -1 means no pointer is tracked; getX then reads pointer index 0.
	 */
	private int mActivePointerId = -1;
	private float mInitialMotionX;
	private float mLastMotionX;

	/** 一个已创建的页面 */
	private static class ItemInfo {
		Object object;
		int position;
	}

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A ViewGroup skips onDraw by default; clearing the flag lets the page margins be drawn.
		setWillNotDraw(false);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		float density = context.getResources().getDisplayMetrics().density;
		mTouchSlop = configuration.getScaledTouchSlop();
		// With density 2.0 a fling needs over 800 px/s and more than 50 px of travel.
		mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
		mFlingDistance = (int) (MIN_FLING_DISTANCE * density);
	}

	public void setAdapter(PagerAdapter adapter) {
		// The old adapter destroys every page it created inside one update batch, then position
		// and scroll reset to 0; the new adapter's pages are made on the next measure.
		if (mAdapter != null) {
			mAdapter.startUpdate(this);
			for (ItemInfo ii : mItems) {
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
			mAdapter.finishUpdate(this);
			mItems.clear();
			removeAllViews();
			mCurItem = 0;
			scrollTo(0, 0);
		}
		mAdapter = adapter;
		requestLayout();
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	/** 页与页之间的间隔（像素） */
	public void setPageMargin(int marginPixels) {
		mPageMargin = marginPixels;
		requestLayout();
	}

	/** 画在页间隔里的图 */
	public void setPageMarginDrawable(Drawable d) {
		mMarginDrawable = d;
		invalidate();
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/** 跳到第 item 页；smoothScroll 为 true 时滑过去 */
	public void setCurrentItem(int item, boolean smoothScroll) {
		// With 5 pages, item 7 becomes 4 and -2 becomes 0; with no adapter or no pages item ends
		// at 0.
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (item >= count) {
			item = count - 1;
		}
		if (item < 0) {
			item = 0;
		}
		int prePosition = mCurItem;
		mCurItem = item;
		populate();
		// Before the first layout the width is 0, so only mCurItem changes and onLayout scrolls to
		// it later.
		if (getWidth() > 0) {
			if (smoothScroll) {
				settleTo(item);
			} else {
				mScroller.abortAnimation();
				scrollTo(item * pageWidth(), 0);
				pageScrolled();
				setScrollState(SCROLL_STATE_IDLE);
			}
		}
		if (prePosition != item && mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageSelected(item, prePosition);
		}
	}

	private int pageWidth() {
		// One page step is the width plus the margin, e.g. 1080 + 20 = 1100 px.
		return getWidth() + mPageMargin;
	}

	private int maxScroll() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// 4 pages with a 1100 px step give a maximum scroll of 3300, which puts the last page
		// exactly in view.
		return Math.max(0, (count - 1) * pageWidth());
	}

	/** 创建当前页和左右页，销毁其余页 */
	private void populate() {
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		if (mCurItem >= count) {
			mCurItem = Math.max(0, count - 1);
		}
		// mCurItem 0 of 5 keeps pages 0..1 and mCurItem 2 keeps 1..3; with no pages first is past
		// last, so all items go and none are made.
		int first = Math.max(0, mCurItem - 1);
		int last = Math.min(count - 1, mCurItem + 1);

		mAdapter.startUpdate(this);
		// Walking backwards lets remove(i) run without skipping entries.
		for (int i = mItems.size() - 1; i >= 0; i--) {
			ItemInfo ii = mItems.get(i);
			if (ii.position < first || ii.position > last) {
				mItems.remove(i);
				mAdapter.destroyItem(this, ii.position, ii.object);
			}
		}
		for (int pos = first; pos <= last; pos++) {
			if (infoForPosition(pos) == null) {
				ItemInfo ii = new ItemInfo();
				ii.position = pos;
				// The adapter returns a key object; onLayout matches child views back to it
				// through isViewFromObject.
				ii.object = mAdapter.instantiateItem(this, pos);
				mItems.add(ii);
			}
		}
		mAdapter.finishUpdate(this);
	}

	private ItemInfo infoForPosition(int position) {
		for (ItemInfo ii : mItems) {
			if (ii.position == position) {
				return ii;
			}
		}
		return null;
	}

	private ItemInfo infoForChild(View child) {
		for (ItemInfo ii : mItems) {
			if (mAdapter.isViewFromObject(child, ii.object)) {
				return ii;
			}
		}
		return null;
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		// 测量或布局中由 populate 加的页面不再触发一次布局
		if (mInLayout) {
			// addViewInLayout adds the page without asking for another layout pass in the middle
			// of this one.
			addViewInLayout(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the offered size under AT_MOST and EXACTLY and 0 under
		// UNSPECIFIED, so the pager fills its space rather than sizing to its pages.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		mInLayout = true;
		// Runs before children are measured, so pages for a new adapter or count exist in time to
		// be measured.
		populate();
		mInLayout = false;
		int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthSpec, childHeightSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = pageWidth();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ItemInfo ii = infoForChild(child);
			if (ii == null || child.getVisibility() == GONE) {
				continue;
			}
			// Page 2 with a 1100 px step and no padding sits at x 2200 to 3280; a child matching
			// no item is not laid out.
			int left = ii.position * pageWidth + getPaddingLeft();
			int top = getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
		}
		// 不在滑动时停在当前页上（大小变了也一样）
		if (mScrollState == SCROLL_STATE_IDLE && mScroller.isFinished()) {
			scrollTo(mCurItem * pageWidth, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mPageMargin <= 0 || mMarginDrawable == null || mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		int width = getWidth();
		for (int pos = 0; pos < count - 1; pos++) {
			// The strip after page pos starts at its right edge: pos 0 with width 1080 and margin
			// 20 covers 1080..1100; all count - 1 gaps are drawn.
			int left = pos * pageWidth() + width;
			mMarginDrawable.setBounds(left, 0, left + mPageMargin, getHeight());
			mMarginDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false with no pages leaves the gesture to the parent.
		if (mAdapter == null || mAdapter.getCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		int action = ev.getActionMasked();
		// DOWN went elsewhere; a MOVE becomes the start of tracking with its x as origin and is
		// not added to the velocity tracker.
		if (!mHaveDown && action != MotionEvent.ACTION_DOWN) {
			// 没收到按下（事件是中途转来的）：当作从这里按下
			if (action == MotionEvent.ACTION_MOVE) {
				startTouch(ev.getPointerId(0), ev.getX());
			}
			return true;
		}
		mVelocityTracker.addMovement(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// 按住正在滑动的页面：停下，从这里接着拖
				mScroller.abortAnimation();
				// Removing the queued step stops mSettleStep from scrolling under the finger.
				removeCallbacks(mSettleStep);
				mIsBeingDragged = true;
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			startTouch(ev.getPointerId(0), ev.getX());
			break;
		case MotionEvent.ACTION_MOVE: {
			float x = getX(ev);
			// The slop is measured from the down point; resetting mLastMotionX keeps the slop
			// distance from jumping the page.
			if (!mIsBeingDragged && Math.abs(x - mInitialMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
				mLastMotionX = x;
				setScrollState(SCROLL_STATE_DRAGGING);
			}
			if (mIsBeingDragged) {
				float deltaX = mLastMotionX - x;
				mLastMotionX = x;
				// deltaX is the finger's leftward travel: scroll 1000 with the finger 50 px
				// further left gives 1050; the clamp stops the first and last pages at their
				// edges.
				int scrollX = (int) Math.max(0, Math.min(maxScroll(), getScrollX() + deltaX));
				scrollTo(scrollX, 0);
				pageScrolled();
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN: {
			int index = ev.getActionIndex();
			// A new finger takes over tracking; moving mLastMotionX to it avoids a jump on the
			// next move.
			mActivePointerId = ev.getPointerId(index);
			mLastMotionX = ev.getX(index);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			int index = ev.getActionIndex();
			if (ev.getPointerId(index) == mActivePointerId) {
				// 跟踪的手指抬起，换另一个
				int newIndex = index == 0 ? 1 : 0;
				mActivePointerId = ev.getPointerId(newIndex);
				mLastMotionX = ev.getX(newIndex);
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				// Pixels per second capped at the system maximum; positive means the finger moved
				// right.
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocity = mActivePointerId >= 0 ? mVelocityTracker.getXVelocity(mActivePointerId)
						: mVelocityTracker.getXVelocity();
				float totalDelta = getX(ev) - mInitialMotionX;
				// A cancel never counts as a fling, so it always rounds to the nearest page.
				int target = determineTargetPage(velocity, totalDelta,
						action == MotionEvent.ACTION_CANCEL);
				int prePosition = mCurItem;
				mCurItem = target;
				// Runs before the animation so the target page and its neighbours exist while
				// scrolling toward it.
				populate();
				if (prePosition != target && mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(target, prePosition);
				}
				settleTo(target);
			}
			// The tracker is recycled on every up or cancel, whether or not a drag happened.
			endTouch();
			break;
		}
		return true;
	}

	private void startTouch(int pointerId, float x) {
		mHaveDown = true;
		mActivePointerId = pointerId;
		mInitialMotionX = x;
		mLastMotionX = x;
	}

	private void endTouch() {
		mHaveDown = false;
		mIsBeingDragged = false;
		mActivePointerId = -1;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** 跟踪的手指的横坐标 */
	private float getX(MotionEvent ev) {
		int index = ev.findPointerIndex(mActivePointerId);
		if (index < 0) {
			index = 0;
		}
		return ev.getX(index);
	}

	/** 松手后该停的页：快速甩动翻到下一页，否则停在离得最近的页 */
	private int determineTargetPage(float velocity, float totalDelta, boolean cancel) {
		int pageWidth = pageWidth();
		// Fractional page at the left edge: scroll 1650 with a 1100 px step gives 1.5.
		float pos = pageWidth > 0 ? getScrollX() / (float) pageWidth : 0;
		int page = (int) pos;
		int target;
		if (!cancel && Math.abs(velocity) > mMinimumVelocity && Math.abs(totalDelta) > mFlingDistance) {
			// From 1.5 a rightward fling lands on page 1 and a leftward one on page 2; a slow
			// release rounds 1.5 to 2.
			target = velocity > 0 ? page : page + 1;
		} else {
			target = Math.round(pos);
		}
		int count = mAdapter.getCount();
		return Math.max(0, Math.min(count - 1, target));
	}

	/** 滑到第 item 页，滑完回到静止状态 */
	private void settleTo(int item) {
		// dx 0 means already in place, so the Scroller is not started and the state goes straight
		// to idle.
		int dx = item * pageWidth() - getScrollX();
		if (dx == 0) {
			pageScrolled();
			setScrollState(SCROLL_STATE_IDLE);
			return;
		}
		setScrollState(SCROLL_STATE_SETTLING);
		// 400 ms per full page, kept within 100..400 ms: dx 550 with a 1100 px step gives 200 ms,
		// dx 30 gives 100 ms.
		int duration = Math.min(MAX_SETTLE_DURATION,
				Math.max(100, Math.abs(dx) * MAX_SETTLE_DURATION / Math.max(1, pageWidth())));
		mScroller.startScroll(getScrollX(), 0, dx, 0, duration);
		removeCallbacks(mSettleStep);
		post(mSettleStep);
	}

	private final Runnable mSettleStep = new Runnable() {
		public void run() {
			// Ends a step still queued after a touch aborted the Scroller and left the settling
			// state.
			if (mScroller.isFinished() && mScrollState != SCROLL_STATE_SETTLING) {
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			scrollTo(mScroller.getCurrX(), 0);
			pageScrolled();
			if (more && !mScroller.isFinished()) {
				postDelayed(this, 16);
			} else {
				// Snaps exactly onto mCurItem's page even if pageWidth changed while animating.
				scrollTo(mCurItem * pageWidth(), 0);
				setScrollState(SCROLL_STATE_IDLE);
			}
		}
	};

	private void pageScrolled() {
		int pageWidth = pageWidth();
		if (mOnPageChangeListener == null || pageWidth <= 0) {
			return;
		}
		int scrollX = getScrollX();
		// Scroll 1650 with a 1100 px step reports position 1, offset 550 px and 0.5.
		int position = scrollX / pageWidth;
		int offsetPixels = scrollX - position * pageWidth;
		mOnPageChangeListener.onPageScrolled(position, offsetPixels / (float) pageWidth, offsetPixels);
	}

	private void setScrollState(int state) {
		// Repeated states are dropped, so the listener sees each change once.
		if (mScrollState == state) {
			return;
		}
		mScrollState = state;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(state);
		}
	}

	/**
	 * 翻页回调。onPageSelected 同时给出新页和原来的页。
	 */
	public interface OnPageChangeListener {

		/**
		 * Called whenever mCurItem changes through setCurrentItem or a released drag; a drag that
		 * settles back onto the same page does not call it.
		 */
		void onPageSelected(int position, int prePosition);

		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/** 0 静止，1 拖动中，2 自动滑动中 */
		void onPageScrollStateChanged(int state);
	}
}
