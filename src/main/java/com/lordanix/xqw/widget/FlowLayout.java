/*
 * onMeasure and onLayout walk the visible children with the same line-breaking rule, onMeasure to
 * sum line widths and heights into the layout's size, onLayout to assign each child its position.
 * Both skip GONE children and use horizontalSpacing between items and verticalSpacing between
 * lines, so the two passes must change together or children would be placed on lines that were not
 * measured.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子 View 从左到右排列，一行放不下时换到下一行（填空题的输入框和分隔符）。
 * 子 View 用普通的 ViewGroup.LayoutParams，没有 margin，间距由本布局统一留出。
 */
public class FlowLayout extends ViewGroup {

	/** 同一行相邻两项的间距 */
	private int horizontalSpacing;
	/** 相邻两行的间距 */
	private int verticalSpacing;

	public FlowLayout(Context context) {
		super(context);
		// Spacing is 4 dp and 6 dp in pixels, truncated: density 2.0 gives 8 and 12 px.
		float density = getResources().getDisplayMetrics().density;
		horizontalSpacing = (int) (4 * density);
		verticalSpacing = (int) (6 * density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxLineWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		// Under UNSPECIFIED the spec size carries no limit, so every child stays on one line.
		boolean wrap = widthMode != MeasureSpec.UNSPECIFIED;

		int lineWidth = 0;
		int lineHeight = 0;
		int usedWidth = 0;
		int usedHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// measureChild takes the padding off the parent's spec, so a child cannot ask for more
			// than the inner width.
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			if (lineWidth > 0 && wrap && lineWidth + horizontalSpacing + childWidth > maxLineWidth) {
				// 换行
				usedWidth = Math.max(usedWidth, lineWidth);
				usedHeight += lineHeight + verticalSpacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		usedWidth = Math.max(usedWidth, lineWidth);
		// The last line is added here; with no visible children both sizes are just the padding.
		usedHeight += lineHeight;

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = usedHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// left already includes horizontalSpacing after the previous child, so this equals
			// onMeasure's test lineWidth + spacing + childWidth > inner width whenever r - l
			// equals the measured spec size.
			if (left > getPaddingLeft() && left + childWidth > maxRight) {
				left = getPaddingLeft();
				top += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(left, top, left + childWidth, top + childHeight);
			left += childWidth + horizontalSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}
}
