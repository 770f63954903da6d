package com.lordanix.xqw.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 可侧滑的 ListView：设置了 SwipeMenuCreator 后，在数据行上向左滑动，该行随手指左移，
 * 右边露出由 creator 建立的菜单；滑过菜单宽度的一半松手菜单保持打开，否则收回。
 * 菜单打开时点菜单项回调 OnMenuItemClickListener（返回 false 时菜单收回），点别处只收回菜单。
 * 头部、尾部视图不能侧滑；数据变化时菜单收回。
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		/**
		 * @param position
		 *            数据行的位置（不含头部视图）
		 * @param menu
		 *            该行的菜单
		 * @param index
		 *            菜单项的序号，从左边的 0 开始
		 * @return true 时菜单保持打开
		 */
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/** 本次触摸：交给列表本身 */
	private static final int TOUCH_NONE = 0;
	/** 本次触摸：正在侧滑一行 */
	private static final int TOUCH_SWIPE = 1;
	/** 本次触摸：按在打开的菜单上 */
	private static final int TOUCH_MENU = 2;
	/** 本次触摸：菜单打开时按在别处，松手时收回菜单 */
	private static final int TOUCH_CLOSE = 3;

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int mTouchSlop;

	/** 显示菜单的行（列表中的位置，含头部），-1 表示没有 */
	private int mMenuPosition = -1;
	private SwipeMenu mMenu;
	/** 该行左移的距离，0 到 -菜单宽度 */
	private int mOffset;
	/** 菜单是否已完全打开 */
	private boolean mOpened;

	private int mTouchState = TOUCH_NONE;
	private float mDownX;
	private float mDownY;
	private int mDownPosition;

	private ListAdapter mObservedAdapter;
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged();
		}

		@Override
		public void onInvalidated() {
			dataChanged();
		}
	};

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(
			OnMenuItemClickListener onMenuItemClickListener) {
		mOnMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mObservedAdapter != null) {
			mObservedAdapter.unregisterDataSetObserver(mObserver);
		}
		mObservedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mObserver);
		}
		closeMenu();
		super.setAdapter(adapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mMenuCreator != null
				&& ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			if (mOpened) {
				mTouchState = menuIndexAt(mDownX, mDownY) != -1 ? TOUCH_MENU
						: TOUCH_CLOSE;
			} else {
				mTouchState = TOUCH_NONE;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMenuCreator == null) {
			return super.onInterceptTouchEvent(ev);
		}
		if (mTouchState != TOUCH_NONE) {
			return true;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
				&& isSwipeStart(ev)) {
			startSwipe();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMenuCreator == null) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		switch (mTouchState) {
		case TOUCH_SWIPE:
			if (action == MotionEvent.ACTION_MOVE) {
				setOffset((int) (ev.getX() - mDownX));
			} else if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mTouchState = TOUCH_NONE;
				if (mMenu != null && -mOffset > mMenu.getWidth() / 2) {
					mOpened = true;
					setOffset(-mMenu.getWidth());
				} else {
					closeMenu();
				}
			}
			return true;
		case TOUCH_MENU:
			if (action == MotionEvent.ACTION_UP) {
				mTouchState = TOUCH_NONE;
				int index = menuIndexAt(ev.getX(), ev.getY());
				if (index != -1) {
					clickMenuItem(index);
				}
			} else if (action == MotionEvent.ACTION_CANCEL) {
				mTouchState = TOUCH_NONE;
			}
			return true;
		case TOUCH_CLOSE:
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_CANCEL) {
				mTouchState = TOUCH_NONE;
				closeMenu();
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE && isSwipeStart(ev)) {
			// 列表已开始处理这次触摸（按下状态、长按），先取消掉
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			startSwipe();
			setOffset((int) (ev.getX() - mDownX));
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/** 从一行开始向左横向滑动（超过 touch slop，且横向多于纵向） */
	private boolean isSwipeStart(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		return dx < -mTouchSlop && Math.abs(dx) > Math.abs(dy)
				&& mDownPosition != INVALID_POSITION
				&& mDownPosition >= getHeaderViewsCount()
				&& mDownPosition < getCount() - getFooterViewsCount();
	}

	private void startSwipe() {
		mTouchState = TOUCH_SWIPE;
		mMenuPosition = mDownPosition;
		mMenu = new SwipeMenu();
		mMenuCreator.create(mMenu);
		mOffset = 0;
		mOpened = false;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void setOffset(int offset) {
		mOffset = Math.max(-mMenu.getWidth(), Math.min(0, offset));
		applyOffset();
	}

	private void closeMenu() {
		mOffset = 0;
		mOpened = false;
		applyOffset();
		mMenuPosition = -1;
		mMenu = null;
	}

	private void dataChanged() {
		if (mTouchState == TOUCH_SWIPE || mTouchState == TOUCH_MENU) {
			// 本次触摸剩下的事件不再处理
			mTouchState = TOUCH_CLOSE;
		}
		closeMenu();
	}

	private void clickMenuItem(int index) {
		int position = mMenuPosition - getHeaderViewsCount();
		boolean keepOpen = false;
		if (mOnMenuItemClickListener != null) {
			keepOpen = mOnMenuItemClickListener.onMenuItemClick(position,
					mMenu, index);
		}
		if (!keepOpen) {
			closeMenu();
		}
	}

	/** 菜单打开时 (x, y) 所在的菜单项序号，不在菜单上为 -1 */
	private int menuIndexAt(float x, float y) {
		if (!mOpened || mMenu == null) {
			return -1;
		}
		View row = getChildAt(mMenuPosition - getFirstVisiblePosition());
		if (row == null || y < row.getTop() || y >= row.getBottom()) {
			return -1;
		}
		int left = row.getRight() + mOffset;
		if (x < left || x >= row.getRight()) {
			return -1;
		}
		int index = 0;
		for (SwipeMenuItem item : mMenu.getMenuItems()) {
			left += item.getWidth();
			if (x < left) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/** 只有显示菜单的行左移，其他行（包括复用的行视图）都回到原位 */
	private void applyOffset() {
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setTranslationX(
					first + i == mMenuPosition ? mOffset : 0);
		}
		invalidate();
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		applyOffset();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		applyOffset();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mMenu == null || mOffset == 0) {
			return;
		}
		View row = getChildAt(mMenuPosition - getFirstVisiblePosition());
		if (row == null) {
			return;
		}
		int top = row.getTop();
		int bottom = row.getBottom();
		int right = row.getRight();
		int left = right + mOffset;
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		// 菜单紧贴在行的右边，随行一起滑出
		for (SwipeMenuItem item : mMenu.getMenuItems()) {
			Drawable background = item.getBackground();
			if (background != null) {
				background.setBounds(left, top, left + item.getWidth(), bottom);
				background.draw(canvas);
			}
			Drawable icon = item.getIcon();
			if (icon != null) {
				int w = icon.getIntrinsicWidth();
				int h = icon.getIntrinsicHeight();
				int x = left + (item.getWidth() - w) / 2;
				int y = top + (bottom - top - h) / 2;
				icon.setBounds(x, y, x + w, y + h);
				icon.draw(canvas);
			}
			left += item.getWidth();
		}
		canvas.restore();
	}
}
