/*
 * Draws a row of five star bitmaps in which the first starLevl stars are filled and the rest are
 * empty. The bitmaps are decoded in onAttachedToWindow and recycled and cleared in
 * onDetachedFromWindow, so measuring and drawing rely on the view being attached.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordanix.xqw.R;

/** 
 * <p>Title: 星级显示控件</p> 
 */ 
public class StarLevelView extends View {
	private final int STAR_NUM = 5;

	private int starLevl = 0;
	private Bitmap defaultImg;
	private Bitmap selectImg;
	private Paint paint;

	public StarLevelView(Context context) {
		super(context);
		init( context );
	}

	public StarLevelView(Context context, AttributeSet attrs ) {
		super(context, attrs);
		init( context );
	}

	public StarLevelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init( context );
	}

	private void init( Context context ){

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
		// The view is exactly five unselected stars wide and one star tall, e.g. a 30×28 bitmap
		// gives 150×28.
		setMeasuredDimension( defaultImg.getWidth()*STAR_NUM, defaultImg.getHeight() );
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint = new Paint();
		float left = 0;
		for( int i=1 ; i<=STAR_NUM ; i++ ){
			// For level 3, stars 1 to 3 are filled and 4 and 5 are empty; a level of 0 or less
			// leaves all empty, and 5 or more fills all.
			if( i>starLevl ){
				canvas.drawBitmap( defaultImg, left, 0, paint );
			} else {
				canvas.drawBitmap( selectImg, left, 0, paint );
			}
			// Both kinds of star advance by the unselected bitmap's width, so the two images line
			// up only when they share that width.
			left += defaultImg.getWidth();
		}
	}

	/**
	 * <p>
	 * Description: 设置星级
	 * </p>
	 * @param starLevl
	 */
	public void setValue( int starLevl ){
		this.starLevl = starLevl;
		invalidate();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		defaultImg = BitmapFactory.decodeResource(getResources(), R.drawable.star_unselected);
		selectImg  = BitmapFactory.decodeResource(getResources(), R.drawable.star_selected);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		defaultImg.recycle();
		defaultImg = null;
		selectImg.recycle();
		selectImg = null;
	}
}
