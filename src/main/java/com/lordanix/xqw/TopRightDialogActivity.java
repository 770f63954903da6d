/*
 * Reuses the parent menu for votes, changing only the tradeId extra and the layout.
 */
package com.lordanix.xqw;

import android.os.Bundle;

/**
 * 投票详情右上角的菜单（subjectId、title）：和调查的菜单 MainTopRightDialogActivity 一样收藏、评论、分享，tradeId 为 3。
 */
public class TopRightDialogActivity extends MainTopRightDialogActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so that the parent reads tradeId "3" from the intent.
		getIntent().putExtra("tradeId", "3");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int layoutId() {
		return R.layout.top_right_dialog;
	}
}
