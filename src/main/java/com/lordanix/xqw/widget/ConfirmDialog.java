/*
 * Dialog that shows a draw result. It picks a message and image from the isPrize code and is sized
 * to 80% of the screen width. Its close and image clicks are forwarded to a
 * ClickListenerInterface.
 */
package com.lordanix.xqw.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordanix.xqw.R;

public class ConfirmDialog extends AlertDialog implements android.view.View.OnClickListener{

	private Context context;	
	/**
	 * Result code compared as the strings "0" to "3". Any other value, including null, counts as a
	 * failure.
	 */
	private String isPrize;
	private String prizeInfo;
	/**
	 * 定义按钮点击的借口回掉函数
	 */
	public  interface ClickListenerInterface {
		
		public void doBundPhone();
		
		public void doCancel();
	}

	public void setClicklistener(ClickListenerInterface clickListenerInterface) {
		this.clickListenerInterface = clickListenerInterface;
	}
	/**
	 * Must be set before the user clicks, because onClick calls it without a null check.
	 */
	private ClickListenerInterface clickListenerInterface;
	
	
	public ConfirmDialog(Context context,String isPrize,String prizeInfo) {
		super(context);
		this.context = context;
		this.isPrize = isPrize;
		this.prizeInfo = prizeInfo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	private void init() {
		// The view is built in onCreate, so isPrize and prizeInfo are read when the dialog is
		// first shown, not at construction.
		View view = LayoutInflater.from(context).inflate(R.layout.draw_result_dialog, null); 
		setContentView(view);
		
		ImageView draw_close = (ImageView) view.findViewById(R.id.draw_close);
		TextView draw_result = (TextView) view.findViewById(R.id.draw_result);
		ImageView draw_result_imageView = (ImageView) view.findViewById(R.id.draw_result_imageView);	
		
		draw_close.setOnClickListener(this);
		draw_result_imageView.setOnClickListener(this);
		if("0".equals(isPrize)){			
			// Concatenating with an empty string makes a null prizeInfo appear as the text null.
			draw_result.setText(prizeInfo+"");
			draw_result_imageView.setBackgroundResource(R.drawable.alert_bq_no3);
		}else if("1".equals(isPrize)){	
			draw_result.setText(prizeInfo+"");
			draw_result_imageView.setBackgroundResource(R.drawable.alert_bq_no1);
		}else if("2".equals(isPrize)){
			draw_result.setText(prizeInfo+"");
			draw_result_imageView.setBackgroundResource(R.drawable.alert_bq_no2);
		}else if("3".equals(isPrize)){
			draw_result.setText(prizeInfo+"");
			draw_result_imageView.setBackgroundResource(R.drawable.alert_bq_no2);
		}else {
			draw_result.setText("抽奖失败");
			draw_result_imageView.setBackgroundResource(R.drawable.alert_bq_no2);
		}
		
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		
		DisplayMetrics d = context.getResources().getDisplayMetrics();
		// For example, a display 1080 px wide gives a dialog width of 864.
		lp.width = (int) (d.widthPixels * 0.8);
		dialogWindow.setAttributes(lp);
	}

	public void onClick(View v)
	{
		int id = v.getId();
		switch (id) {
		case R.id.draw_close:			
			clickListenerInterface.doCancel();
			break;
		// The result image acts as the action button and calls doBundPhone; the close icon calls
		// doCancel.
		case R.id.draw_result_imageView:
			
			clickListenerInterface.doBundPhone();
			break;
		default:
			break;
		}
	}
	
}
