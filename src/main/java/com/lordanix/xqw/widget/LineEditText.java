/*
 * EditText that draws its own blue one-pixel-stroke underline across the full width. The line sits
 * 5 px above the bottom edge, on top of the normal text drawing.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.EditText;

/**
 * EditText LineEditText
 * 
 */
public class LineEditText extends EditText{
	
	private Paint mPaint ;

	public LineEditText(Context context){
		super(context);
		mPaint = new Paint();  
		mPaint.setStyle(Paint.Style.STROKE);  
	    mPaint.setColor(Color.BLUE);
	}
	
	
	/** 
	 * 重写此方法，表现EditText绘制使用自定义的下划线，这样更好控制下划线的风格。 
	 * @param canvas 
	 */  
	@Override 
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// Drawn after super.onDraw so the line appears over the text.
		canvas.drawLine(0, getHeight()-5, getWidth(), getHeight()-5, mPaint);
	}
}
