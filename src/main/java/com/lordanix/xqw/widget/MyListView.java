/*
 * Drives pull-to-refresh through the header's top padding: onTouchEvent turns vertical finger
 * travel into padding and moves state among DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH and
 * REFRESHING, and changeHeaderViewByState redraws arrow, spinner, label and padding for each
 * state. A release in RELEASE_TO_REFRESH calls the listener once; the list then stays in
 * REFRESHING, ignoring further pulls, until the caller calls onRefreshComplete or initState on the
 * UI thread.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lordanix.xqw.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新的 ListView。列表第一行是刷新头(R.layout.head), 平时隐藏在列表上方;
 * 在列表顶部下拉超过刷新头的高度后松手, 进入刷新状态并回调 OnRefreshListener.onRefresh(),
 * 刷新完成后由调用者调用 onRefreshComplete() 收起刷新头。
 */
public class MyListView extends ListView {

	/**
	 * Only REFRESHING blocks new pulls, and only DONE hides the header completely.
	 */
	private static final int RELEASE_TO_REFRESH = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int DONE = 3;

	/** 手指移动距离与刷新头露出距离的比例 */
	private static final int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	/**
	 * Natural header height from init; a top padding of minus this value hides the header exactly.
	 */
	private int headContentHeight;
	/**
	 * Finger Y where the pull began, recorded only while the first row is visible.
	 */
	private int startY;
	/** 本次触摸是否从列表顶部开始记录 */
	private boolean isRecorded;
	private int state;

	private OnRefreshListener refreshListener;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		headView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured once before the header is attached; if the header's content later changes
		// height the stored value does not follow.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// Added as a non-selectable header without data, so it takes list position 0 and adapter
		// rows start at position 1 in list callbacks.
		addHeaderView(headView, null, false);

		// Starting in DONE sets the -headContentHeight padding, so the header is hidden before the
		// first draw.
		state = DONE;
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can start only when the list is at its first row; otherwise the move case
			// starts recording once the list reaches the top.
			if (getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			int y = (int) event.getY();
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = y;
			}
			if (isRecorded && state != REFRESHING) {
				// The header moves a third of the finger travel: a 90 px drag gives distance 30.
				int distance = (y - startY) / RATIO;
				if (state == RELEASE_TO_REFRESH) {
					// setSelection(0) holds the header at the top so the list does not scroll away
					// while the padding grows.
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderViewByState();
					} else if (distance < headContentHeight) {
						state = PULL_TO_REFRESH;
						changeHeaderViewByState();
					}
				} else if (state == PULL_TO_REFRESH) {
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderViewByState();
					} else if (distance >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
						changeHeaderViewByState();
					}
				} else if (state == DONE && distance > 0) {
					state = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}
				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// distance - headContentHeight reveals exactly distance pixels: 30 - 60 = -30
					// shows half of a 60 px header; past the full height the padding turns
					// positive and the header drops further.
					headView.setPadding(0, distance - headContentHeight, 0, 0);
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Releasing short of the threshold snaps the header away; releasing past it shows the
			// header at full height and calls the listener.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				onRefresh();
			}
			// Cleared on every up or cancel, so each new gesture must reach the top again before
			// it can pull.
			isRecorded = false;
			break;
		}
		// Every event still goes to ListView, so normal scrolling and row clicks keep working
		// around a pull.
		return super.onTouchEvent(event);
	}

	/** 按状态更新刷新头 */
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			// Rotating 180 degrees flips the arrow to signal that releasing will refresh.
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height while the refresh runs.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/** 刷新完成: 记下更新时间并收起刷新头 */
	public void onRefreshComplete() {
		// Stamped with the device clock when the caller reports completion, not when the request
		// started.
		lastUpdatedTextView.setText("最近更新: "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date()));
		initState();
	}

	/** 回到初始状态(收起刷新头), 请求失败时也用它结束刷新 */
	public void initState() {
		// No check of the current state, so a call during a pull also snaps the header away.
		state = DONE;
		changeHeaderViewByState();
	}

	private void onRefresh() {
		// With no listener the list stays in REFRESHING until initState or onRefreshComplete is
		// called.
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}
}
