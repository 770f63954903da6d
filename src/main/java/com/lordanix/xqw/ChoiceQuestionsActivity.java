/*
 * Works as a chooser screen: each of six buttons opens a different question activity, and the
 * header layout simply closes the screen. subjectId is read from the launching extras in onCreate
 * and copied into a fresh Bundle for whichever screen is picked. The activity then finishes, so
 * going back from the question screen skips this chooser.
 */
package com.lordanix.xqw;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ChoiceQuestionsActivity extends BaseActivity implements View.OnClickListener {
	
	private Button qa_btn,radio_btn,fill_btn,matrix_btn,multiselect_btn,sort_btn;
	private LinearLayout choicequestions_recommand_more;
	/**
	 * Stays null when the extras lack the key, and is then forwarded as null.
	 */
	private String subjectId;
	private Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choicequestions);
		
		bundle = getIntent().getExtras();
		
		// Guards against an Intent with no extras at all, which getExtras reports as null.
		if (bundle != null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		} 
		
		choicequestions_recommand_more = (LinearLayout) findViewById(R.id.choicequestions_recommand_more);
		radio_btn = (Button) findViewById(R.id.radio_btn);
		multiselect_btn = (Button) findViewById(R.id.multiselect_btn);
		fill_btn = (Button) findViewById(R.id.fill_btn);
		qa_btn = (Button) findViewById(R.id.qa_btn);
		matrix_btn = (Button) findViewById(R.id.matrix_btn);
		sort_btn = (Button) findViewById(R.id.sort_btn);
		
		// All seven views share this activity as their listener, and onClick tells them apart by
		// view id.
		choicequestions_recommand_more.setOnClickListener(this); 
		radio_btn.setOnClickListener(this);
		multiselect_btn.setOnClickListener(this);
		fill_btn.setOnClickListener(this);
		qa_btn.setOnClickListener(this);
		matrix_btn.setOnClickListener(this);
		sort_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.choicequestions_recommand_more:
			// The header layout only closes this screen.
			finish();
			break;
		case R.id.radio_btn:
			// Each branch builds its own Bundle with the same single key, so the target activities
			// all read subjectId.
			Bundle bundle1 = new Bundle();
			bundle1.putString("subjectId", subjectId);
			goActivity(bundle1, ChoiceQuestionsActivity.this,
					QuestionsRadioActivity.class);
			// Finishing after starting the next activity removes this chooser from the back stack.
			finish();
			break;
		case R.id.multiselect_btn:
			Bundle bundle2 = new Bundle();
			bundle2.putString("subjectId", subjectId);
			goActivity(bundle2, ChoiceQuestionsActivity.this,
					QuestionsMultiselectActivity.class);
			finish();
			break;
		case R.id.fill_btn:
			Bundle bundle3 = new Bundle();
			bundle3.putString("subjectId", subjectId);
			goActivity(bundle3, ChoiceQuestionsActivity.this,
					QuestionsFillActivity.class);
			finish();
			break;
		case R.id.qa_btn:
			Bundle bundle4 = new Bundle();
			bundle4.putString("subjectId", subjectId);
			goActivity(bundle4, ChoiceQuestionsActivity.this,
					QuestionsQaActivity.class);
			finish();
			break;
		case R.id.matrix_btn:
			Bundle bundle5 = new Bundle();
			bundle5.putString("subjectId", subjectId);
			goActivity(bundle5, ChoiceQuestionsActivity.this,
					QuestionsMatrixActivity.class);
			finish();
			break;
		case R.id.sort_btn:
			Bundle bundle6 = new Bundle();
			bundle6.putString("subjectId", subjectId);
			goActivity(bundle6, ChoiceQuestionsActivity.this,
					QuestionsSortActivity.class);
			finish();
			break;
		// Clicks from any other view are ignored.
		default:
			break;
		}
	}

}
