/*
 * Horizontal progress bar drawn as two rectangles from the top-left corner. The first is a grey
 * track of processWidth, and the second is a colored fill covering precent/100 of that width. Both
 * are processHeight times Variable.Screen.DENSITY tall. setProgress stores the percentage and asks
 * for a redraw.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordanix.xqw.utils.Variable;

/**
 * 进度条加载
 * 
 */
public class LoadingProcessView extends View {
	
	private final float STATRTX = 0;
	
	private final float STATRTY = 0;
	
	/**
	 * Divisor that turns precent into a fraction of the track width.
	 */
	private final int PERCENT = 100;
	/*进度条尺寸以及颜色*/
	private final int PROGRESS_COLOR = 0xFF52B3CC;
	
	private final int PROCESS_BACKGROUD = 0xFFBDBDBD;

	private Paint paint;
	/*进度条总长*/
	private int processWidth;
	/*进度条宽度*/
	private int processHeight;
	/*所占百分之比*/
	private int precent;
	
	private boolean isShow;

	public LoadingProcessView(Context context, AttributeSet attrs,
			int defStyle){
		super(context, attrs, defStyle);
		// Defaults to the screen width and a height of 20, scaled by density at draw time.
		processWidth = Variable.Screen.SCREEN_WIDTH;
		processHeight = 20;// 默认20
	}

	public LoadingProcessView(Context context, AttributeSet attrs){
		super(context, attrs);
		processWidth = Variable.Screen.SCREEN_WIDTH;
		processHeight = 20;// 默认20
	}

	public LoadingProcessView(Context context){
		super(context);
		processWidth = Variable.Screen.SCREEN_WIDTH;
		processHeight = 20;// 默认20
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// The Paint is created lazily on the first draw and reused, with its color switched
		// between the two rectangles.
		if (paint == null){
			paint = new Paint();
		}
		paint.setColor(PROCESS_BACKGROUD);
		canvas.drawRect(STATRTX, STATRTY, processWidth, processHeight
				* Variable.Screen.DENSITY, paint);

		paint.setColor(PROGRESS_COLOR);
		// The multiplication and division are done in int before the cast. For example, precent 45
		// with width 1080 gives 48600 / 100 = 486. Values above 100 draw past the track.
		canvas.drawRect(STATRTX, STATRTY, (float) ((precent * processWidth)
				/ PERCENT), processHeight * Variable.Screen.DENSITY, paint);
	}
	
	/**
	 * 设置进度条的总长
	 * 
	 * @param processWidth
	 */
	public void setProgressSize(int processWidth){
		// Does not call invalidate, so the new length appears on the next redraw.
		this.processWidth = processWidth;
	}
	
	/**
	 * 控制进度条
	 * 
	 * @param length
	 * @param isShow
	 */
	public void setProgress(int length,boolean isShow){
		// isShow is only stored for getIsShow and has no effect on drawing.
		this.precent = length;
		this.isShow = isShow;
		invalidate();
	}
	
	public boolean getIsShow(){
		return isShow;
	}
}
