/*
 * Tracks which of two tabs is selected and restyles their labels and underline images. Callers
 * fill each Holder's label and line before calling setSelected.
 */
package com.lordanix.xqw.widget;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ClassificationHolder {

	public class Holder {
		public TextView label;
		public ImageView line;
	}
	/**
	 * Exactly two entries. Their views are null until the caller assigns them.
	 */
	public Holder[] holders = new Holder[2];
	private int currentIndex = 0;
	
	public ClassificationHolder(){
		holders[0] = new Holder();
		holders[1] = new Holder();
	}
	
	public void setSelected(int index) {
		// currentIndex starts at 0, so setSelected(0) does nothing at first. Any non-zero index
		// selects the second tab.
		if(index != currentIndex){
			currentIndex = index;
			if(index == 0){
				holders[0].label.setTextColor(Color.parseColor("#1B6AB0"));
				holders[0].line.setVisibility(View.VISIBLE);
				holders[1].label.setTextColor(Color.parseColor("#4D4C4C"));
				holders[1].line.setVisibility(View.GONE);
			}else{
				holders[0].label.setTextColor(Color.parseColor("#4D4C4C"));
				holders[0].line.setVisibility(View.GONE);
				holders[1].label.setTextColor(Color.parseColor("#1B6AB0"));
				holders[1].line.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
