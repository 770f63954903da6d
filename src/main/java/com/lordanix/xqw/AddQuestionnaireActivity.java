/*
 * Shows the questions of one questionnaire that is being built and reloads them from the server
 * every time the screen resumes. From here the user can delete a question by swiping it, tap it to
 * open the editor for its type, add a question from the list footer, or open a web preview. The
 * launching intent's extras supply the questionnaire id, name and welcome text, and shared
 * preferences supply the user id. doRequestQuestion fills questionEntityResponseList and the
 * adapter, and delQuestion later removes entries from that same list once the server confirms, so
 * deletion works on whatever the last load produced. setWaitVisibility swaps a loading panel with
 * the question area around each request.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordanix.entity.CreateQuestionResponse;
import com.lordanix.entity.CreateQuestionnaireResponse;
import com.lordanix.entity.QuestionEntityResponse;
import com.lordanix.xqw.adatpter.QuestionAdapter;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.swipemenulistview.SwipeMenu;
import com.lordanix.xqw.swipemenulistview.SwipeMenuCreator;
import com.lordanix.xqw.swipemenulistview.SwipeMenuItem;
import com.lordanix.xqw.swipemenulistview.SwipeMenuListView;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AddQuestionnaireActivity活动界面
 *  新建调查问卷
 *
 */
public class AddQuestionnaireActivity extends BaseActivity implements
		View.OnClickListener {

	private SwipeMenuListView listView;
	private View footView;
	private Button button_question;
	private QuestionAdapter questionAdapter;
	private List<QuestionEntityResponse> questionEntityResponseList;
	private QuestionEntityResponse questionEntityResponse;
	private String userId;//用户Id
	private String subjectId;
	private String wenjuanName;//问券的名字
	private String huanyingciStr;
	private TextView huanyingci;
	private LinearLayout head_ll;
	private TextView head_text;
	//CheckBox选中状态
	private boolean checkboxflg=false;
	private LinearLayout wait;
	private LinearLayout create_questionnaire_recommand_more;
	private LinearLayout sublayout;
	/**
	 * Extras of the launching intent, or null when it was started without any.
	 */
	private Bundle b;
	
	private TextView title_textview;
	private LinearLayout question_ll;

	/**
	 * Set from the list response and handed to the web preview; it stays null until a load
	 * succeeds.
	 */
	private String nextUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addquestionnaire);
		// Reads the user id from the "SZXQWConfig" preferences under a key taken from a string
		// resource, falling back to an empty string.
		userId =  PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._userid).toString(), "");
		
		b = getIntent().getExtras();
		// Each extra is checked on its own, so a missing one leaves only its field null.
		if (b!=null&&b.containsKey("subjectId")) {
			subjectId = b.getString("subjectId");
		}
		if (b!=null&&b.containsKey("wenjuanName")) {
			wenjuanName = b.getString("wenjuanName");
		}
		if (b!=null&&b.containsKey("huanyingci")) {
			huanyingciStr = b.getString("huanyingci");
		}
		huanyingci = (TextView) findViewById(R.id.huanyingci);
		head_ll=(LinearLayout)findViewById(R.id.head_ll);
		head_text=(TextView)findViewById(R.id.head_text);
		// The footer carries the add-question button and is added below the last row, so it sits
		// at position getCount() of the list.
		footView = this.getLayoutInflater().inflate(R.layout.myquestionlistfoot, null);
		button_question = (Button) footView.findViewById(R.id.button_question);
		button_question.setOnClickListener(this);
		create_questionnaire_recommand_more=(LinearLayout) this.findViewById(R.id.create_questionnaire_recommand_more);
		sublayout = (LinearLayout) this.findViewById(R.id.sublayout);
		title_textview  =(TextView) this.findViewById(R.id.title_textview);
		title_textview.setText(wenjuanName);
		question_ll =(LinearLayout) this.findViewById(R.id.question_ll);
		
		listView = (SwipeMenuListView) findViewById(R.id.listView);
		wait = (LinearLayout) this.findViewById(R.id.wait);
		// An empty or absent welcome text falls back to a fixed default greeting.
		if(huanyingciStr!=null && huanyingciStr.length()>0){
			huanyingci.setText(huanyingciStr);
		}else{
			huanyingci.setText("欢迎参加本次答题");
		}
		
		create_questionnaire_recommand_more.setOnClickListener(this);
		sublayout.setOnClickListener(this);
		questionAdapter = new QuestionAdapter(this);
		listView.setAdapter(questionAdapter);
		listView.setFooterDividersEnabled(false);
		listView.addFooterView(footView);
		
		// Index 0 is the delete item built by creator, the only item the menu has. A confirmation
		// dialog opens, and the delete request is sent only when its checkbox is ticked before
		// pressing OK.
		listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
				switch (index) {
				case 0:
					final Dialog dialog = new Dialog(AddQuestionnaireActivity.this, R.style.theme_dialog); 
					dialog.setContentView(R.layout.alldialog);  
					CheckBox checkbox = (CheckBox )dialog.findViewById(R.id.checkBox1);
					TextView title = (TextView)dialog.findViewById(R.id.title);
					title.setText("删除");
					checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
							// checkboxflg mirrors the checkbox. Both buttons reset it so the next
							// dialog does not inherit a ticked state.
							checkboxflg=arg1;
						}
					});
					Button ok_btn =(Button)dialog.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(checkboxflg){
								checkboxflg=false;
								setWaitVisibility(true);
								// The id and number are read from the list at the moment OK is
								// pressed, using the row position captured when the menu was
								// clicked.
								delQuestion(AddQuestionnaireActivity.this, questionEntityResponseList.get(position).getId(),questionEntityResponseList.get(position).getQuestionNo(),subjectId);
							}
							dialog.dismiss();
						}
					});
					Button cel_btn = (Button) dialog.findViewById(R.id.cel_btn);
					cel_btn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							checkboxflg=false;
							dialog.dismiss();
						}
					});
					dialog.show();
					break;
				}
		
				return false;
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Skips taps on the footer. For example, with three questions the footer is
				// position 3, which equals getCount().
				if (arg2 >= questionAdapter.getCount()) return; // 尾部（添加题目）不是题目
				String questionTypeStr = questionEntityResponseList.get(arg2).getQuestionType();
				String questionId = questionEntityResponseList.get(arg2).getId();
				Bundle bundle = new Bundle();
				// The placeholder row has type "-1", which matches no branch, so tapping it opens
				// nothing. Types 7 and 8 both open the sort editor, and type 5 has no branch.
				if(questionTypeStr!=null && questionTypeStr.length()>0 && questionId!=null && questionId.length()>0){
					bundle.putString("subjectId",subjectId);
					bundle.putString("questionId",questionId);
					if("1".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsRadioEditActivity.class);//单选
					}else if("2".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsMultiselectEditActivity.class);//多选
					}else if("3".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsFillEditActivity.class);//填空
					}else if("4".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsQaEditActivity.class);//问答
					}else if("6".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsMatrixEditActivity.class);//矩阵
					}else if("7".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsSortEditActivity.class);//排序
					}else if("8".equals(questionTypeStr)){
						goActivity(bundle, AddQuestionnaireActivity.this, QuestionsSortEditActivity.class);
					}
				}
			}
		});
	}

	/**
	 * Builds a single red delete item 90 dp wide. It is attached to the list only after a load
	 * returns at least one question.
	 */
	SwipeMenuCreator creator = new SwipeMenuCreator() {

		@Override
		public void create(SwipeMenu menu) {
			SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
			deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,0x3F, 0x25)));

			deleteItem.setWidth(dp2px(90));

			deleteItem.setIcon(R.drawable.ic_delete);

			menu.addMenuItem(deleteItem);
		}
	};

	/**
	 * Converts dp to pixels with the screen density and truncates the result. For example, at
	 * density 2.0, 90 dp becomes 180 px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, getResources().getDisplayMetrics());
	}
	@Override
	protected void onResume() {
		// Reloading on every resume makes changes made in the editor or choice screens appear on
		// return.
		super.onResume();
		setWaitVisibility(true);
		doRequestQuestion(subjectId);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.create_questionnaire_recommand_more:
			finish();
			break;
		// Opens the web preview with the next URL and url type "1", then closes this screen.
		case R.id.sublayout:
			Bundle bundle = new Bundle();
			bundle.putString("subjectId", subjectId);
			bundle.putString("nextUrl", nextUrl);
			bundle.putString("wenjuanName", wenjuanName);
			bundle.putString("urltype", "1");
			goActivity(bundle, AddQuestionnaireActivity.this, QuestionsWebView.class);
			finish();
			break;
		// Starts the question-type picker for this questionnaire. This screen stays open and
		// reloads on return.
		case R.id.button_question:
			Bundle bundle1 = new Bundle();
			bundle1.putString("subjectId", subjectId);
			goActivity(bundle1, this,
			 ChoiceQuestionsActivity.class);
			break;
		}
	}
	/**
	 * 请求问题列表
	 * @param subjectIdStr
	 */
	private void doRequestQuestion (String subjectIdStr) {
		// Posts the questionnaire id, API key and user id to listMyQuestion.
		AjaxParams params = new AjaxParams();
		params.put("subjectId", subjectIdStr);
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.DOMAIN + "api/listMyQuestion", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						setWaitVisibility(false);
						// If parsing returns null, the list and adapter keep their previous
						// contents and only the wait panel is hidden.
						CreateQuestionResponse createQuestionResponse = JsonController.getInstance().getCreateQuestionResponse(t);
						if (createQuestionResponse!=null) {
							nextUrl = createQuestionResponse.getNextUrl();
							questionEntityResponseList = createQuestionResponse.getSurveyList();
							// A non-empty list shows the preview bar, hides the header and enables
							// swipe deletion.
							if(questionEntityResponseList != null && questionEntityResponseList.size()>0){
								sublayout.setVisibility(View.VISIBLE);
								head_ll.setVisibility(View.GONE);
								listView.setMenuCreator(creator);
							}else{
								sublayout.setVisibility(View.GONE);
								if (questionEntityResponseList == null) {
									questionEntityResponseList = new ArrayList<QuestionEntityResponse>();
								}
								// An empty result gets one hint row whose id, number and type are
								// all "-1", so the list shows an instruction instead of nothing.
								questionEntityResponse = new QuestionEntityResponse();
								questionEntityResponse.setId("-1");
								questionEntityResponse.setTitle("目前无题目，点击【添加题目】进行添加");
								questionEntityResponse.setQuestionNo("-1");
								questionEntityResponse.setQuestionType("-1");
								questionEntityResponseList.add(questionEntityResponse);
							}
							questionAdapter.setDatas(questionEntityResponseList);
							questionAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						setWaitVisibility(false);
						showShortToast(R.string.info001);
					}
				});
	}
	
	/**
	 * 删除题目
	 * @param subjectIdStr
	 */
	private void delQuestion (Context mContext,final String id,String questionNo,String subjectIdStr) {
		// Sends both the question id and its number along with the questionnaire and user ids to
		// delMyQuestion.
		AjaxParams params = new AjaxParams();
		params.put("subjectId", subjectIdStr);
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("questionId", id);
		params.put("questionNo", questionNo);
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.DOMAIN + "api/delMyQuestion", params,
				new AjaxCallBack<String>() {
					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						setWaitVisibility(false);
						CreateQuestionnaireResponse createQuestionnaireResponse = JsonController.getInstance().getCreateQuestionnaireResponse(t);
						// Only code "1" changes the list. Any other non-empty code just shows the
						// server's error text, and a null or empty code shows nothing.
						if (createQuestionnaireResponse!=null && createQuestionnaireResponse.getCode()!=null && createQuestionnaireResponse.getCode().length()>0) {
							if (createQuestionnaireResponse.getCode().equals("1")) {
								// Matches on the id captured when the request was made, so the row
								// is found even if its position changed while the request was
								// pending.
								for(int i=0;i<questionEntityResponseList.size();i++){
									if(questionEntityResponseList.get(i).getId().equals(id)){
										questionEntityResponseList.remove(i);
									}
								}
								questionAdapter.setDatas(questionEntityResponseList);
								questionAdapter.notifyDataSetChanged();
								showShortToast(createQuestionnaireResponse.getErrorInfo());
							} else {
								showShortToast(createQuestionnaireResponse.getErrorInfo());
							} 
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						setWaitVisibility(false);
						showShortToast(R.string.info001);
					}
				});
	}
	
	
	/**
	 * 设置等待图标
	 * @param isVisib
	 */
	private void setWaitVisibility(boolean isVisib){
		// The loading panel and the question area are always shown one at a time, never together.
		if(isVisib){
			wait.setVisibility(View.VISIBLE);
			question_ll.setVisibility(View.GONE);
		}else{
			wait.setVisibility(View.GONE);
			question_ll.setVisibility(View.VISIBLE);
		}
	}
}
