/*
 * Dialog listing numbered rows, one for each of size entries, labelled with Chinese ordinals, at
 * 90% of the display width. onCreate builds the row data, binds it through a SimpleAdapter on the
 * "name" key, and wires the click handler. A click forwards the tapped row to
 * OnAnswerItemClickListener together with the position given at construction, then dismisses the
 * dialog.
 */
package com.lordanix.xqw.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lordanix.xqw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设置答案对话框
 * 
 */
public class MyAnswerDialog extends Dialog {
	private Context context;

	private ListView myListView;
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * Number of rows to list. Zero gives an empty list.
	 */
	private int size;
	
	/**
	 * Passed through unchanged as mposition on every click, so the listener knows which item the
	 * chosen row applies to.
	 */
	private int position;
	private OnAnswerItemClickListener answerItemClickListener;		
	
	/**
	 * Leaves size 0, position 0 and both the listener and the context null, and uses the default
	 * theme.
	 */
	public MyAnswerDialog(Context context) {
		super(context);
	}

	public MyAnswerDialog(Context context, int size,int position,OnAnswerItemClickListener answerItemClickListener) {
		super(context, R.style.dialog10);// 创建Dialog并设置样式主题
		this.context = context;
		this.size = size;
		this.answerItemClickListener = answerItemClickListener;
		this.position = position;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_answer_dialog);

		WindowManager windowManager = this.getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = this.getWindow().getAttributes();

		// For example, a display 1080 px wide gives a width of 972.
		lp.width = (int) (display.getWidth() * 0.9);
		this.getWindow().setAttributes(lp);
		
		// Must run before the adapter is created so that mList is already filled.
		initData();
		myListView = (ListView) findViewById(R.id.myListView);
		myListView.setOnItemClickListener(onItemClickListener);

		adapter = new SimpleAdapter(context, mList, R.layout.answer_item,
				new String[] { "name" }, new int[] { R.id.name });

		myListView.setAdapter(adapter);

		// 绑定监听单击事件
		myListView.setOnItemClickListener(onItemClickListener);
	}

	private void initData() {
		for (int i = 0; i < size; i++) {
			Map<String, String> map = new HashMap<String, String>();
			// Rows are numbered from 1, and numberToZ converts digit by digit. For example, i = 11
			// gives "12", which becomes 一二 rather than 十二.
			map.put("name", "第" + numberToZ(String.valueOf(i + 1)) + "位");
			mList.add(map);
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Hands over both the tapped row index and the dialog's own position, then closes the
			// dialog.
			answerItemClickListener.onItemClick(parent, view, position, id,MyAnswerDialog.this.position);
			MyAnswerDialog.this.dismiss();
		}
	};
	
	/** 
     * 数字转换成汉字 
     *  
     * 
     * @param inputZ 
     * @return 
     */  
    private String numberToZ(String inputZ) {  
                 
        // Appends one Chinese numeral for each digit character in order and drops any other
        // character. For example, "105" becomes 一零五, and an empty input returns an empty string.
        int a = inputZ.length();  
        String output = "";  
        for(int i=0;i<a;i++){  
            char t = inputZ.charAt(i);  
            if(t=='1'){  
                output = output + "一";  
            }  
            if(t=='2'){  
                output = output + "二";  
            }  
            if(t=='3'){  
                output = output + "三";  
            }  
            if(t=='4'){  
                output = output + "四";  
            }  
            if(t=='5'){  
                output = output + "五";  
            }  
            if(t=='6'){  
                output = output + "六";  
            }  
            if(t=='7'){  
                output = output + "七";  
            }  
            if(t=='8'){  
                output = output + "八";  
            }  
            if(t=='9'){  
                output = output + "九";  
            }  
            if(t=='0'){  
                output = output + "零";  
            }  
        }  
                    
        return  output; 
	}
    
    /**
     * The extra mposition parameter carries the position value given to the dialog's constructor.
     */
    public interface OnAnswerItemClickListener {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id,int mposition);
    }
}
