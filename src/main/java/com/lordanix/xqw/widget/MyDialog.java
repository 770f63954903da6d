/*
 * Shows a full-width result dialog whose title, message and picture are chosen from the result
 * code passed to the five-argument constructor. onCreate inflates the layout, widens the window,
 * makes the close icon dismiss the dialog, then branches on type. Code "0" hands the choice to
 * setNo, which picks one of three messages at random. onCreate calls type.equals and reads
 * context, so only the five-argument constructor sets up the fields it needs.
 */
package com.lordanix.xqw.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordanix.xqw.R;
import com.lordanix.xqw.utils.SysUtil;

public class MyDialog extends Dialog {
	
	private Context context;
	private String jp;
	private String type;
	private String prizeType;
	
	private ImageView imageView;
	private TextView title;
	private TextView title1;
	private ImageView cancelBtn;

	public MyDialog(Context context) {
		super(context);
	}
	public MyDialog(Context context, int theme,String jp,String type,String prizeType) {
		super(context, theme);
		this.context = context;
		this.jp = jp;
		this.type = type;
		this.prizeType = prizeType;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mydialog);
		
		WindowManager m = getWindow().getWindowManager(); 
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Stretches the window to the full display width.
		p.width = d.getWidth();
		getWindow().setAttributes(p);
		
		title = (TextView) findViewById(R.id.title);
		title1 = (TextView) findViewById(R.id.title1);
		imageView = (ImageView)findViewById(R.id.img);
		cancelBtn = (ImageView)findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyDialog.this.dismiss();
			}
		});
		//1--成功
		//0--未中奖
		//-1--今日已签到
		//-2--积分不足，请参与调研获取积分！
		//-3--系统异常，请重新尝试！
		if(type.equals("-1")) {
			// For an already-signed-in result the second line is hidden, so only the title and
			// picture show.
			title.setText("今日已签到！");
			title1.setVisibility(View.GONE);
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.qiandao));
		} else if(type.equals("0")){
			setNo();
		} else if(type.equals("1")) {
			// On success the title keeps its layout text and jp is appended to the message;
			// prizeType "1" or "2" picks the picture, and any other value leaves the layout's
			// default image.
			title1.setText("人品不错哦,获得" + jp);
			if(prizeType.equals("1")) {
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jifen));
			} else if(prizeType.equals("2")) {
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.huafei));
			}
		} else if(type.equals("-2")) {
			title.setText("SORRY！");
			title1.setText("积分不足，请参与调研获取积分！");
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.jfbuzu));
		} else if(type.equals("-3")) {
			title.setText("抱歉！");
			title1.setText("系统异常，请重新尝试！");
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.error_bg));
		}
	}

	/**
	 * Fills the no-win case from SysUtil.random(): 1 gives the first message and picture, 2 the
	 * second, and any other value the third. If the call throws, the dialog falls back to the same
	 * content as 1.
	 */
	private void setNo() {
		try {
			int i = SysUtil.random();
			if(i == 1) {
				title.setText("啊哦！");
				title1.setText("运气不太好，再接再厉呢！");
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.smeil01));
			} else if(i == 2){
				title.setText("啊哦！");
				title1.setText("下一次一定会中奖，不管你信不信，反正我信了！");
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.smeil02));
			} else {
				title.setText("啊哦！");
				title1.setText("啧啧啧，赶紧再摇，中话费，省钱娶媳妇！");
				imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.smeil03));
			}
		} catch( Exception e ) {
			title.setText("啊哦！");
			title1.setText("运气不太好，再接再厉呢！");
			imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.smeil01));
		}
	}
}
