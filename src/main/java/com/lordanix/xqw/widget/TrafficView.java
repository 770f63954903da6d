/*
 * Draws a bar chart of traffic for each day of the current month: a blue wifi bar and a red gprs
 * bar per day, a grid, and day labels on a gray band along the bottom. init scales every size from
 * a 480×854 reference screen and builds, for each day, a label, a pair of zero-height bars and a
 * pair of zero values. updateView turns byte counts into bar heights and megabyte labels,
 * schedules a redraw, and reports the column width and the monthly total to the listener. The
 * listener must be set before updateView is called.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.lordanix.xqw.utils.DateUtils;
import com.lordanix.xqw.widget.listener.OnTrafficInitedListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * <p> 当月各类流量矩形展示 </p>
 */
public class TrafficView extends View {

	private OnTrafficInitedListener listener;
	public String[] dayMark;//日期标记
	private List<RectF[]> markList;//流量矩形
	private List<Float[]> rateValueList;//流量数值(M)

	private Rect bounds;
	private Paint paint;
	private float scaleX;
	private float scaleY;
	private float textSize;//标记文字大小
	private int height;
	private int width;
	private int offset;//矩形区域起点横坐标偏移量
	private int unit_width;//当天各网络流量的起点横坐标区间长度
	private int unit_height;//单位长度
	
	private float grayHeight;//X轴高度
	private float spacing;//文字间隔
	private float metaWidth;//矩形宽度
	private float rate;//流量单位算术因子
	
	private int monthDays;//当月天数

	private final float STANDARD_WIDTH = 480f;
	private final float STANDARD_HEIGHT = 854f;

	public TrafficView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrafficView(Context context) {
		super(context);
		init();
	}

	public TrafficView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init (){
		WindowManager wmManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wmManager.getDefaultDisplay().getMetrics(outMetrics);

		// For example, a 720×1280 display gives scaleX 1.5 and scaleY about 1.499.
		scaleX = (float)outMetrics.widthPixels/STANDARD_WIDTH;//计算缩放比例
		scaleY = (float)outMetrics.heightPixels/STANDARD_HEIGHT;

		// The smaller factor keeps labels from growing on the screen's longer axis.
		textSize = 18f * Math.min(scaleX, scaleY); //字体大小
		offset = (int)(40f * scaleX); //矩形距离左边的距离
		grayHeight = 26f * scaleY; //X轴高度
		spacing = 4f * scaleY; //文字间隔
		unit_width = (int)(75f * scaleX); //每行的宽度
		unit_height = (int)(80f * scaleY); //每列的高度
		
		// The rate is pixels per byte, with 10485760 bytes filling one grid row; with unit_height
		// 80, 5242880 bytes draw a 40 px bar.
		rate = unit_height / 10485760f; //10M = 1个单位长度
		metaWidth = unit_width / 4f; //矩形的宽度
		

		monthDays = DateUtils.getCurrentMonthLastDay(getContext());//当月天数
		
		rateValueList = new ArrayList<Float[]>();//各流量类型数值
		dayMark = new String[monthDays];//天标签数组
		markList = new ArrayList<RectF[]>();//当天矩形集合

		String month = String.valueOf(DateUtils.getDay(getContext())[0]) ;//获取当前月份
		// Pads the month to two digits, e.g. 3 becomes "03".
		if (month.length() < 2) {
			month = "0" + month;
		}
		// The bars stand on 4 × unit_height, which is where the gray band starts because onMeasure
		// sets the height to 4 × unit_height plus grayHeight.
		int bottom =  unit_height * 4;//矩形底距离顶端的高度
		for (int i = 0; i < monthDays; i++) {
			// Indexes 0 to 8 are days 1 to 9 and get a leading zero, so March 5 reads "03.05".
			if(i < 9) {
				
				dayMark[i] = month + ".0" + (i+1);
			} else {
				dayMark[i] = month + "." + (i+1);
			}
			RectF[] meta = new RectF[2];
			meta[0] = new RectF();
			// The left bar starts half a bar width left of the day's grid line and the right bar
			// follows it. top equals bottom, so both have zero height until updateView runs.
			meta[0].left = offset + unit_width * i - metaWidth/2;
			meta[0].top = bottom;
			meta[0].right = meta[0].left + metaWidth;
			meta[0].bottom = bottom;

			meta[1] = new RectF();
			meta[1].left = meta[0].right;
			meta[1].top = bottom;
			meta[1].right = meta[1].left + metaWidth;
			meta[1].bottom = bottom;

			markList.add(meta);
			Float[] values = { 0f, 0f };
			rateValueList.add(values);
		}
		paint = new Paint();
		bounds = new Rect();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size ignores the measure specs. With 30 days, unit_width 75 and offset 40, the width
		// is 29×75 + 80 = 2255 px and the height is 320 + 26.
		setMeasuredDimension((monthDays-1)*unit_width + offset*2 , (int)(unit_height*4 + grayHeight));
		width = getMeasuredWidth();
		height = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		//画背景色
		canvas.drawColor(Color.parseColor("#F2F7FA"));
		/********************画X轴灰色区域*********************/
		paint.setStrokeWidth(1f);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#CACACA"));
		canvas.drawRect(0, height-grayHeight, width, height, paint);
		/********************画网格线*********************/
		paint.setStrokeWidth(1.5f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#DFE1E3"));
		// Four horizontal lines at 0 to 3 × unit_height; the gray band forms the bottom edge.
		for (int i = 0; i < 4; i++) {
			canvas.drawLine(0, unit_height*i, width, unit_height*i, paint);
		}
		paint.setStrokeWidth(1f);
		for (int i = 0; i < monthDays; i++) {
			canvas.drawLine(offset + unit_width*i, 0, offset + unit_width*i, height-grayHeight, paint);
		}
		paint.reset();
		/********************画文字*********************/
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#797979"));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(textSize);
		// Measuring only the first digit gives a glyph height, which centers the labels vertically
		// in the band.
		paint.getTextBounds("00.00", 0, 1, bounds);
		for (int i = 0; i < dayMark.length; i++) {
			canvas.drawText(dayMark[i], offset + unit_width*i, height-grayHeight/2+bounds.height()/2f, paint);
		}
		paint.setStyle(Paint.Style.FILL);//填充
		/********************画矩形柱********************/
		for (int i = 0; i < markList.size(); i++) {
			RectF[] m = markList.get(i);
			paint.setColor(Color.parseColor("#4785C2"));
			canvas.drawRect(m[0], paint);
			paint.setColor(Color.parseColor("#C24B45"));
			canvas.drawRect(m[1], paint);
			
			/********************确定特征数值********************/
			paint.setTextSize(textSize);//设置画笔参数
			Float[] values = rateValueList.get(i);
			//左侧矩形
			if (values[0] != 0) {
				paint.setColor(Color.parseColor("#4785C2"));
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(values[0] + "", m[0].left + metaWidth, m[0].top - spacing, paint);
			}
			//右侧矩形
			if (values[1] != 0) {
				paint.setColor(Color.parseColor("#C24B45"));
				paint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(values[1] + "", m[1].right - metaWidth, m[1].top - spacing, paint);
			}
		}
		paint.reset();
	}

	/**
	 * <p>Description: 矩形各个顶点坐标更新</p>
	 */
	public void updateView(long[] gprs, long[] wifi) {
		DecimalFormat df=new DecimalFormat("#0.##", new DecimalFormatSymbols(Locale.US));//保留两位小数
		float all = 0f;
		// Both arrays must hold at least monthDays entries, with index i meaning day i+1.
		for (int i = monthDays-1; i >= 0; i--) {
			//更新矩形各个顶点坐标
			RectF[] meta = markList.get(i);
			Float[] values = rateValueList.get(i);
			
			// Both bars share the same bottom, so each bar's height is its byte count times rate.
			meta[0].top = meta[1].bottom - ((float) wifi[i]) * rate;
			meta[1].top = meta[0].bottom - ((float) gprs[i]) * rate;
			
			float m = 1024 * 1024;//分母
			//计算各类流量数值(M)，保留两位小数，转换为float类型保存
			values[0] = Float.parseFloat(df.format(((float)wifi[i]) / m));//wifi
			values[1] = Float.parseFloat(df.format(((float)gprs[i]) / m));//gprs
			// The total adds up the rounded megabyte values, not the raw bytes.
			all += (values[0] + values[1]);
		}
		// postInvalidate lets updateView run on a thread other than the UI thread.
		postInvalidate();
		listener.OnTrafficInited(unit_width, all);
	}

	public void setOnTrafficInitedListener(OnTrafficInitedListener listener){
		this.listener = listener;
	}
}
