/*
 * Runs one questionnaire answering screen: it shows one question at a time, built as views from
 * the static survey in whole, checks the input when next is pressed and records it in the static
 * answer. Each move, forward or back, passes a bundle with the target question id, its position
 * and the running total to this activity class, and onNewIntent swaps in that question's layout.
 * styleMap keeps every built layout, so a revisited question still shows its earlier input. The
 * following question comes from the chosen item's nextQuestionId or from the question numbered one
 * higher, and answers to questions a jump passes over are dropped. A five-second countdown
 * disables the next button on each question, and after the last one the answer goes to
 * InvestigationEndActivity.
 */
package com.lordanix.xqw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.InvestigationStartActivity.Item;
import com.lordanix.xqw.InvestigationStartActivity.Question;
import com.lordanix.xqw.adatpter.SortAdapter;
import com.lordanix.xqw.common.ClickInterface;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.FileTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.TimeStamp;
import com.lordanix.xqw.widget.FlowLayout;
import com.lordanix.xqw.widget.LineEditText;
import com.lordanix.xqw.widget.MyAnswerDialog;
import com.lordanix.xqw.widget.MySListView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 问卷调查的答题的页面 该页面包括单选、多选、问答、填空等页面
 */
public class InvestigationDoingActivity extends BaseActivity
{
	/**
	 * Static survey data that every method here reads: init reads its header fields and the
	 * lookups read questionList. It must be non-null before onCreate runs, because init
	 * dereferences it without a check. Question objects inside it are also written here
	 * (preQuestionId, nextQuestionId, sortItem), so those changes last as long as this object
	 * does.
	 */
	public static InvestigationStartActivity.Whole	whole;
	/**
	 * Static answer sheet, created fresh by setAnswer in onCreate and extended question by
	 * question. showQuitDialog sets it to null, and the finish path hands it to
	 * InvestigationEndActivity.userAnswer.
	 */
	public static Answer						answer;

	/** 当前问题 */
	public Question								currQuestion;
	/** 当前问题编号 */
	public int									currQuestionNum;
	/** 总共的问题数 */
	public int									totalQuestionNum;
	/** 进度条 */
	private ProgressBar							myProgressBar;
	/** 上一题按钮 */
	private Button								pre;
	/** 下一题按钮 */
	private Button								next;

	/**
	 * Percentage label next to the progress bar, written by set() with the same integer percentage
	 * as the bar.
	 */
	private TextView							textView;
	/** 设置下一题可点 */
	private boolean								nextable	= true;
	private int									selectCout	= 0;
	/**
	 * 每个问题一对一的样式类，其值为each item linear
	 */
	public Map<String, LinearLayout>			styleMap	= new HashMap<String, LinearLayout>();
	/**
	 * 当前问题的样式类
	 */
	public LinearLayout							currLinearLayout;
	/**
	 * Container for the per-question layouts. Layouts are never removed from it: moving away hides
	 * the current one with GONE, and onNewIntent either shows the cached one from styleMap again
	 * or adds a newly built one.
	 */
	private LinearLayout						answerBody;

	// 标题，时间，作者
	private TextView							title, time, author;

	/**
	 * Survey id from the launching intent, passed on unchanged to InvestigationEndActivity.
	 */
	private String								surveyId;
	/**
	 * Survey title copied from whole in init and passed to InvestigationEndActivity together with
	 * timeValue and authorValue.
	 */
	private String								titleValue;

	/**
	 * Set to true by clickListener and imageViewClickListener, by nextCheckedForDanXuanAnswer when
	 * it finds a checked button, and reset to false by onNewIntent for each newly shown question.
	 * nextCheckforDanXuan refuses to advance while it is false.
	 */
	private boolean								radioGroupChecked	= false;
	/**
	 * Id of the selected single-choice item. nextCheckedForDanXuanAnswer overwrites it with the
	 * item id of the checked button it finds, so it holds an item id when nextCheckforDanXuan uses
	 * it after a successful scan.
	 */
	private int									radioGroupCheckId;
	/**
	 * Seconds shown on the next button before the first tick of the countdown arrives.
	 */
	private String								timeStr				= "5";
	/**
	 * Milliseconds left in the countdown. It is reset to lenght by initTimer and lowered by 1000
	 * on each handler message.
	 */
	private long								timeLong			= 5;
	private Timer								timer;
	private TimerTask							timerTask;
	/**
	 * Length of each countdown in milliseconds; initTimer copies it into timeLong.
	 */
	private long								lenght				= 5 * 1000;

	/**
	 * Caller marker from the intent extras. Nothing here branches on it; it is only forwarded in
	 * every bundle this screen sends.
	 */
	private String								from;
	private ListView							answer_list;
	/**
	 * Adapter of the sort question built most recently; each list's dialog callback refreshes its
	 * own list's adapter.
	 */
	private SortAdapter							adapter;

	/**
	 * 用户答卷
	 */
	public final class Answer
	{
		/**
		 * Survey id, copied from whole.id by setAnswer.
		 */
		public String				id;
		public String				userId;
		public String				terminal;
		/**
		 * Defaults to "1" and is not changed in this class.
		 */
		public String				userType	= "1";
		/**
		 * Set by setAnswer when the screen is created.
		 */
		public String				startTime;
		/**
		 * Not set in this class.
		 */
		public String				endTime;
		/**
		 * Holds one AnswerQuestion per answered question. Each validator calls isAnswered before
		 * adding, which removes the earlier entry for the same question id, so revisiting a
		 * question replaces its answer instead of adding a second one.
		 */
		public List<AnswerQuestion>	questionList;

		public Answer()
		{
			questionList = new ArrayList<AnswerQuestion>();
		}
	}

	/**
	 * Answer to one question: the question id and one AnswerItem per selected option, blank group,
	 * ranked item or matrix column.
	 */
	public final class AnswerQuestion
	{
		public String				questionId;
		/**
		 * Set only for matrix ("6"), sorting ("7") and limited sorting ("8") answers; other
		 * answers leave it null.
		 */
		public String				questionType;
		public List<AnswerItem>		itemList;

		public AnswerQuestion()
		{
			itemList = new ArrayList<>();
		}

		@Override
		public String toString()
		{
			return "AnswerQuestion [questionId=" + questionId + ", questionType=" + questionType + ", itemList=" + itemList
					+ "]";
		}

	}

	/**
	 * One selected item of an answer. textContent depends on the type: typed text for options with
	 * an input field, "" for plain options and sort answers, the comma-joined blanks for fill-in,
	 * the column item id for matrix answers.
	 */
	public final class AnswerItem
	{
		public String	itemId;
		/**
		 * For fill-in answers it ends with a comma, for example blanks "x" and "y" give "x,y,".
		 */
		public String	textContent;

		@Override
		public String toString()
		{
			return "AnswerItem [itemId=" + itemId + ", textContent=" + textContent + "]";
		}

	}

	/**
	 * Runs on the thread that created the activity and receives one message per second from the
	 * TimerTask. Each message shows timeLong / 1000 on the next button and then subtracts 1000.
	 * Starting from 5000, the ticks at 0 to 4 s show 5, 4, 3, 2, 1 and the tick at 5 s shows 0,
	 * drops timeLong to -1000 and enables the button, so it unlocks about five seconds after the
	 * question appears.
	 */
	@SuppressLint("HandlerLeak")
	Handler	handler	= new Handler()
					{

						@Override
						public void handleMessage(Message msg)
						{
							// On the last question the unlocked button reads "submit", on any
							// other it reads "next question"; the countdown steps are the same in
							// both branches.
							if (currQuestionNum == totalQuestionNum)
							{
								next.setText(getResources().getString(R.string.countdown_str) + " " + timeLong / 1000);
								timeLong -= 1000;
								if (timeLong < 0)
								{
									next.setEnabled(true);
									next.setText(getResources().getString(R.string.submit));
									next.setBackgroundResource(R.drawable.navigation_bg);
									clearTimer();
								}
							}
							else
							{
								next.setText(getResources().getString(R.string.countdown_str) + " " + timeLong / 1000);
								timeLong -= 1000;
								if (timeLong < 0)
								{
									next.setEnabled(true);
									next.setText(getResources().getString(R.string.next_question));
									next.setBackgroundResource(R.drawable.navigation_bg);
									clearTimer();
								}

							}
						}

					};

	/**
	 * Builds the screen for the first question. The intent must carry extras, since bundle is read
	 * without a null check. Question number one is the question whose no is "1", wherever it sits
	 * in questionList; totalQuestionNum starts as the full list size and is later shrunk or grown
	 * by jumps.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.investigation_doing);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		from = bundle.getString("from");

		surveyId = bundle.getString("surveyId");
		init();
		List<Question> questionList = new ArrayList<Question>();
		// If whole has no question list, questionList stays empty, currQuestion stays null and the
		// counters stay 0.
		if (whole != null)
		{
			questionList = whole.questionList;
		}
		// 先显示第一条问题
		if (questionList != null && questionList.size() > 0)
		{
			for (int i = 0; i < questionList.size(); i++)
			{
				Question question = questionList.get(i);
				// The loop stops at the first match, so with duplicate "1" numbers the one
				// earliest in the list wins.
				if ("1".equals(question.no))
				{
					currQuestion = question;
					break;
				}
			}

			totalQuestionNum = questionList.size();
			currQuestionNum = 1;
		}
		// Both branches disable the next button and start the countdown; the label switches to
		// submit or next question only when the handler ends it.
		if (currQuestionNum == totalQuestionNum)
		{
			next.setText(getResources().getString(R.string.countdown_str) + " " + timeStr);
			next.setBackgroundResource(R.drawable.navigation_bg_enable_false);
			next.setEnabled(false);
			initTimer();
			timer.schedule(timerTask, 0, 1000);
		}
		else
		{
			next.setText(getResources().getString(R.string.countdown_str) + " " + timeStr);
			next.setBackgroundResource(R.drawable.navigation_bg_enable_false);
			next.setEnabled(false);
			initTimer();
			timer.schedule(timerTask, 0, 1000);
		}

		// createLinearLayout reads currQuestion, so currQuestion must be set before this call.
		LinearLayout linearLayout = createLinearLayout();

		LayoutParams linearLayoutLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		currLinearLayout = linearLayout;
		// Caching the layout by question id lets onNewIntent show it again when the user comes
		// back, with the earlier input still in its views.
		styleMap.put(currQuestion.questionId, linearLayout);
		answerBody.addView(currLinearLayout, linearLayoutLayoutParams);
		set();
		// setAnswer runs only here, so one Answer object collects the answers of the whole pass
		// through the survey until the screen is recreated.
		setAnswer();
	}

	/**
	 * Stops a countdown still running, resets the countdown to lenght (5000 ms) and makes a new
	 * Timer. A cancelled Timer cannot be scheduled again, so each countdown needs a new one.
	 */
	private void initTimer()
	{
		clearTimer();
		timeLong = lenght;
		timer = new Timer();
		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				handler.sendEmptyMessage(1);

			}
		};
	}

	/**
	 * Cancels the task and the timer and drops both references. Called by the handler once the
	 * countdown reaches its end and by initTimer before each new countdown, so two timers never
	 * tick into the same handler.
	 */
	private void clearTimer()
	{
		if (timerTask != null)
		{
			timerTask.cancel();
			timerTask = null;
		}

		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Starts a new answer sheet. userId and terminal come from the "SZXQWConfig" preferences under
	 * keys held in string resources, falling back to "" when no value is stored.
	 */
	private void setAnswer()
	{
		answer = new Answer();
		answer.id = whole.id;
		answer.startTime = TimeStamp.getTime(14);
		answer.userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		answer.terminal = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userterminalid).toString(), "");
	}

	/**
	 * 创建单选按钮组
	 * 
	 * @param linearLayout
	 * @param itemSize
	 */
	private void createRadioGroup(LinearLayout linearLayout, int itemSize)
	{
		// Each option becomes its own RelativeLayout row inside this vertical group. The buttons
		// are not inside a RadioGroup, so clickListener, imageViewClickListener and
		// focusChangeListener keep only one checked. Four row shapes arise from two tests: whether
		// textSize is "0" (no input field) and whether img is non-empty (an image below).
		LinearLayout linearLayoutGroup = new LinearLayout(this);
		linearLayoutGroup.setOrientation(LinearLayout.VERTICAL);
		LayoutParams radioGroupLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		for (int i = 0; i < itemSize; i++)
		{
			Item item = currQuestion.itemList.get(i);
			// A textSize of "0" builds no input field; any other value adds a LineEditText that
			// nextCheckforDanXuan later requires to be filled when this option is chosen.
			if ("0".equals(item.textSize))
			{
				if (item.img != null && item.img.length() > 0)
				{
					RadioButton radioButton = new RadioButton(this);
					RelativeLayout.LayoutParams radioButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					radioButtonLayoutParams.setMargins(10, 10, 10, 0);
					radioButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP);

					// The button id is the item id itself, so item ids must be numeric strings;
					// listeners and validators find the button again with
					// findViewById(Integer.parseInt(item.itemId)).
					radioButton.setId(Integer.parseInt(item.itemId));
					radioButton.setText(item.itemName);
					radioButton.setTextColor(Color.BLACK);
					radioButton.setButtonDrawable(R.drawable.radiobutton);
					radioButton.setOnClickListener(clickListener);
					radioButton.setLayoutParams(radioButtonLayoutParams);

					ImageView imageView = new ImageView(this);
					Picasso.with(this).load(item.img).placeholder(R.drawable.loading_xqw_1).error(R.drawable.loading_xqw_1)
							.into(imageView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(10, 5, 10, 5);
					params.addRule(RelativeLayout.BELOW, radioButton.getId());
					// The image id is the item id minus 99, for example item 1200 gives image
					// 1101; imageViewClickListener uses this offset to find which button a tapped
					// image belongs to.
					imageView.setId(Integer.parseInt(item.itemId) - 99);
					imageView.setOnClickListener(imageViewClickListener);
					imageView.setLayoutParams(params);

					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 0, 0, 15);

					relayout.addView(radioButton);
					relayout.addView(imageView);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayoutGroup.addView(relayout);

				}
				else
				{
					RadioButton radioButton = new RadioButton(this);
					RelativeLayout.LayoutParams radioButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					radioButtonLayoutParams.setMargins(10, 10, 10, 0);
					radioButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					radioButton.setId(Integer.parseInt(item.itemId));
					radioButton.setText(item.itemName);
					radioButton.setTextColor(Color.BLACK);
					radioButton.setButtonDrawable(R.drawable.radiobutton);
					radioButton.setOnClickListener(clickListener);
					radioButton.setLayoutParams(radioButtonLayoutParams);

					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 0, 0, 15);
					relayout.addView(radioButton);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayoutGroup.addView(relayout);

				}
			}
			else
			{
				// 如果有图片，则显示图片
				if (item.img != null && item.img.length() > 0)
				{
					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 10, 0, 15);
					relayout.setFocusable(true);
					relayout.setFocusableInTouchMode(true);

					RelativeLayout edittextLayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams edittextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					edittextLayoutParams.setMargins(1, 1, 1, 1);
					// Wrapper holding the button and the input field, with id itemId - 2999 (item
					// 1200 gives -1799), so that the image can be laid out BELOW it.
					edittextLayout.setId(Integer.parseInt(item.itemId) - 2999);

					RadioButton radioButton = new RadioButton(this);
					RelativeLayout.LayoutParams radioButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					radioButtonLayoutParams.setMargins(10, 10, 10, 15);
					radioButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					radioButtonLayoutParams.addRule(RelativeLayout.ALIGN_TOP);

					radioButton.setId(Integer.parseInt(item.itemId));
					radioButton.setText(item.itemName);
					radioButton.setTextColor(Color.BLACK);
					radioButton.setButtonDrawable(R.drawable.radiobutton);
					radioButton.setOnClickListener(clickListener);
					radioButton.setLayoutParams(radioButtonLayoutParams);
					edittextLayout.addView(radioButton);

					LineEditText lineText = new LineEditText(this);
					RelativeLayout.LayoutParams lineTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lineTextLayoutParams.setMargins(5, 2, 10, 5);
					lineTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, radioButton.getId());
					lineTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
					// Input field id is itemId * 2 - 1999, for example item 1200 gives 401.
					// clickListener, focusChangeListener and nextCheckforDanXuan compute the same
					// formula to find it.
					lineText.setId(Integer.parseInt(item.itemId) * 2 - 1999);
					Resources rs = getResources();
					Drawable drawable;
					drawable = rs.getDrawable(R.drawable.textview_style);
					lineText.setBackgroundDrawable(drawable);
					lineText.setTextSize(12);
					lineText.setOnFocusChangeListener(focusChangeListener);
					lineText.setLayoutParams(lineTextLayoutParams);
					edittextLayout.addView(lineText);

					edittextLayout.setLayoutParams(edittextLayoutParams);
					relayout.addView(edittextLayout);

					ImageView imageView = new ImageView(this);
					Picasso.with(this).load(item.img).placeholder(R.drawable.loading_xqw_1).error(R.drawable.loading_xqw_1)
							.into(imageView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 0, 5, 5);
					params.addRule(RelativeLayout.BELOW, edittextLayout.getId());
					imageView.setId(Integer.parseInt(item.itemId) - 99);
					imageView.setOnClickListener(imageViewClickListener);
					imageView.setLayoutParams(params);
					relayout.addView(imageView);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayoutGroup.addView(relayout);

				}
				else
				{
					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 10, 0, 15);
					relayout.setFocusable(true);
					relayout.setFocusableInTouchMode(true);

					RadioButton radioButton = new RadioButton(this);
					RelativeLayout.LayoutParams radioButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					radioButtonLayoutParams.setMargins(10, 10, 10, 15);
					radioButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					radioButtonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					radioButton.setId(Integer.parseInt(item.itemId));
					radioButton.setText(item.itemName);
					radioButton.setTextColor(Color.BLACK);
					radioButton.setButtonDrawable(R.drawable.radiobutton);
					radioButton.setOnClickListener(clickListener);
					radioButton.setLayoutParams(radioButtonLayoutParams);
					relayout.addView(radioButton);

					LineEditText lineText = new LineEditText(this);
					RelativeLayout.LayoutParams lineTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lineTextLayoutParams.setMargins(5, 8, 15, 8);
					lineTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, radioButton.getId());
					lineTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					lineText.setId(Integer.parseInt(item.itemId) * 2 - 1999);
					Resources rs = getResources();
					Drawable drawable;
					drawable = rs.getDrawable(R.drawable.textview_style);
					lineText.setBackgroundDrawable(drawable);
					lineText.setTextSize(14);
					lineText.setOnFocusChangeListener(focusChangeListener);
					lineText.setLayoutParams(lineTextLayoutParams);
					relayout.addView(lineText);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayoutGroup.addView(relayout);
				}
			}
		}
		radioGroupLayoutParams.setMargins(10, 0, 0, 10);
		linearLayout.addView(linearLayoutGroup);
	}

	/*
	 * 参与分享
	 */
	private void shareImag(Bitmap bitMap)
	{
		// Does nothing for a null bitmap. Otherwise it writes the PNG bytes to a file in the disk
		// cache folder named by the current time in milliseconds.
		if (bitMap != null)
		{
			String finalSharePath = FileTools.getDiskCacheDirg(this) + System.currentTimeMillis() + ".png";
			byte bytes[] = FileTools.Bitmap2Bytes(bitMap);
			boolean copyResult = FileTools.fileCopy(finalSharePath, bytes);
			if (!copyResult)
			{
				// If the copy fails, SHARE_IMG_PATH is set to "" instead of a path to a file that
				// was not written.
				finalSharePath = "";
			}
			Constants.SHARE_IMG_PATH = finalSharePath;
		}
	}

	/*
	 * 处理单选题没有选择的情况
	 */
	private void nextCheckedForDanXuanAnswer()
	{

		// Scans the option buttons in item order and stops at the first checked one, recording it
		// in radioGroupChecked and radioGroupCheckId. It never clears radioGroupChecked, so a
		// finding of "nothing checked" leaves both fields as they were.
		List<Item> itemList;
		itemList = currQuestion.itemList;
		for (Item item : itemList)
		{
			RadioButton rb = (RadioButton) findViewById(Integer.parseInt(item.itemId));
			if (rb.isChecked())
			{
				radioGroupChecked = true;
				radioGroupCheckId = Integer.parseInt(item.itemId);
				break;
			}
		}

	}

	/**
	 * 动态生成多选问题结构
	 * 
	 * @param linearLayout
	 * @param itemSize
	 */
	private void createCheckBox(LinearLayout linearLayout, int itemSize)
	{
		// Same four row shapes as createRadioGroup, keyed on textSize and img, but the rows go
		// straight into linearLayout and the boxes may be checked together. Box, image and input
		// ids use the same item-id formulas as the single-choice rows.
		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		for (int i = 0; i < itemSize; i++)
		{
			Item item = currQuestion.itemList.get(i);

			if ("0".equals(item.textSize))
			{
				if (item.img != null && item.img.length() > 0)
				{
					CheckBox checkbox = new CheckBox(this);
					RelativeLayout.LayoutParams checkboxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					checkboxLayoutParams.setMargins(10, 10, 10, 0);
					checkboxLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
					checkbox.setId(Integer.parseInt(item.itemId));
					checkbox.setText(item.itemName);
					checkbox.setTextColor(Color.BLACK);
					checkbox.setButtonDrawable(R.drawable.checkbox);
					// Toggling is done by the CheckBox itself; checkBoxOnClickListener only clears
					// focus from the input fields of unchecked boxes.
					checkbox.setOnClickListener(checkBoxOnClickListener);
					checkbox.setLayoutParams(checkboxLayoutParams);

					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

					relayout.addView(checkbox);

					ImageView imageView = new ImageView(this);
					Picasso.with(this).load(item.img).placeholder(R.drawable.loading_xqw_1).error(R.drawable.loading_xqw_1)
							.into(imageView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(10, 5, 10, 5);
					params.addRule(RelativeLayout.BELOW, checkbox.getId());
					imageView.setId(Integer.parseInt(item.itemId) - 99);
					// Unlike the single-choice rows, this image gets no click listener, so tapping
					// it does not check the box.
					imageView.setLayoutParams(params);
					relayout.addView(imageView);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayoutParams.setMargins(10, 0, 0, 15);
					relayout.setLayoutParams(relayoutParams);
					linearLayout.addView(relayout);

				}
				else
				{
					CheckBox checkbox = new CheckBox(this);
					RelativeLayout.LayoutParams checkboxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					checkboxLayoutParams.setMargins(10, 10, 10, 0);
					checkboxLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					checkbox.setId(Integer.parseInt(item.itemId));
					checkbox.setText(item.itemName);
					checkbox.setTextColor(Color.BLACK);
					checkbox.setButtonDrawable(R.drawable.checkbox);
					checkbox.setOnClickListener(checkBoxOnClickListener);
					checkbox.setLayoutParams(checkboxLayoutParams);
					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayout.addView(checkbox);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayoutParams.setMargins(10, 0, 0, 15);
					relayout.setLayoutParams(relayoutParams);
					linearLayout.addView(relayout);
				}
			}
			else
			{
				if (item.img != null && item.img.length() > 0)
				{
					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 0, 0, 15);
					relayout.setFocusable(true);
					relayout.setFocusableInTouchMode(true);

					RelativeLayout edittextLayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams edittextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					edittextLayoutParams.setMargins(1, 1, 1, 1);
					edittextLayout.setId(Integer.parseInt(item.itemId) - 2999);

					CheckBox checkbox = new CheckBox(this);
					RelativeLayout.LayoutParams checkboxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					checkboxLayoutParams.setMargins(10, 10, 10, 15);
					checkboxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					checkboxLayoutParams.addRule(RelativeLayout.ALIGN_TOP);

					checkbox.setId(Integer.parseInt(item.itemId));
					checkbox.setText(item.itemName);
					checkbox.setTextColor(Color.BLACK);
					checkbox.setButtonDrawable(R.drawable.checkbox);
					checkbox.setOnClickListener(checkBoxOnClickListener);
					checkbox.setLayoutParams(checkboxLayoutParams);
					edittextLayout.addView(checkbox);

					LineEditText lineText = new LineEditText(this);
					RelativeLayout.LayoutParams lineTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lineTextLayoutParams.setMargins(5, 2, 10, 5);
					lineTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, checkbox.getId());
					lineTextLayoutParams.addRule(RelativeLayout.ALIGN_TOP);
					lineText.setId(Integer.parseInt(item.itemId) * 2 - 1999);
					Resources rs = getResources();
					Drawable drawable;
					drawable = rs.getDrawable(R.drawable.textview_style);
					lineText.setBackgroundDrawable(drawable);
					lineText.setTextSize(14);
					// Focusing this field checks its box through checkBoxFocusChangeListener
					// without unchecking any other box.
					lineText.setOnFocusChangeListener(checkBoxFocusChangeListener);
					lineText.setLayoutParams(lineTextLayoutParams);
					edittextLayout.addView(lineText);

					edittextLayout.setLayoutParams(edittextLayoutParams);
					relayout.addView(edittextLayout);

					ImageView imageView = new ImageView(this);
					Picasso.with(this).load(item.img).placeholder(R.drawable.loading_xqw_1).error(R.drawable.loading_xqw_1)
							.into(imageView);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.setMargins(5, 0, 5, 5);
					params.addRule(RelativeLayout.BELOW, edittextLayout.getId());
					imageView.setId(Integer.parseInt(item.itemId) - 99);
					imageView.setLayoutParams(params);
					relayout.addView(imageView);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayout.addView(relayout);
				}
				else
				{
					RelativeLayout relayout = new RelativeLayout(InvestigationDoingActivity.this);
					LayoutParams relayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					relayoutParams.setMargins(10, 0, 0, 15);
					relayout.setFocusable(true);
					relayout.setFocusableInTouchMode(true);
					CheckBox checkbox = new CheckBox(this);
					RelativeLayout.LayoutParams checkboxLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					checkboxLayoutParams.setMargins(10, 10, 10, 15);
					checkboxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					checkboxLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

					checkbox.setId(Integer.parseInt(item.itemId));
					checkbox.setText(item.itemName);
					checkbox.setTextColor(Color.BLACK);
					checkbox.setButtonDrawable(R.drawable.checkbox);
					checkbox.setOnClickListener(checkBoxOnClickListener);
					relayout.addView(checkbox, checkboxLayoutParams);

					LineEditText lineText = new LineEditText(this);
					RelativeLayout.LayoutParams lineTextLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					lineTextLayoutParams.setMargins(5, 8, 15, 8);
					lineTextLayoutParams.addRule(RelativeLayout.RIGHT_OF, checkbox.getId());
					lineTextLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
					lineText.setId(Integer.parseInt(item.itemId) * 2 - 1999);
					Resources rs = getResources();
					Drawable drawable;
					drawable = rs.getDrawable(R.drawable.textview_style);
					lineText.setBackgroundDrawable(drawable);
					lineText.setTextSize(14);
					lineText.setOnFocusChangeListener(checkBoxFocusChangeListener);
					lineText.setLayoutParams(lineTextLayoutParams);
					relayout.addView(lineText);
					relayout.setBackgroundResource(R.drawable.wjmm_input_bg);
					relayout.setLayoutParams(relayoutParams);
					linearLayout.addView(relayout);
				}
			}
		}
	}

	/**
	 * 生成第三种类型的问题结构，填空题
	 * 
	 * @param linearLayout
	 */
	private void createFlowLayout(LinearLayout linearLayout)
	{
		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);

		// Only the displayed title has its "###" markers shown as underscores; the item text below
		// is split on the same marker to count the blanks.
		String title = currQuestion.title.replace("###", "___");
		textView.setText(currQuestion.no + "、" + title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		linearLayout.addView(textView, textViewLayoutParams);

		Item item = currQuestion.itemList.get(0);
		String text = item.itemName;
		// String.split drops trailing empty strings, so "A###B###" alone would split into two
		// parts and yield one blank. With "^^^" appended it becomes "A###B###^^^", splits into
		// "A", "B", "^^^", and count is 2, one blank per marker.
		text += "^^^";

		// 每个"###"对应一个填空输入框
		String[] array = text.split("###");
		if (array != null && array.length > 0)
		{
			FlowLayout flowLayout = new FlowLayout(this);
			LayoutParams flowLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flowLayoutParams.setMargins(10, 0, 0, 15);
			flowLayout.setPadding(10, 10, 0, 10);
			// One EditText per marker: with no marker in the text the array has one element and no
			// field is built.
			int count = array.length - 1;
			for (int j = 0; j < count; j++)
			{
				EditText lineText = new EditText(this);
				lineText.setMinWidth(100);
				ViewGroup.LayoutParams lineTextLayoutParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Blank j gets tag itemId + j. For item 500 with 3 blanks the tags are 500, 501,
				// 502, and nextCheckforTianKong reads them back the same way.
				lineText.setTag(Integer.parseInt(item.itemId) + j);
				lineText.setSingleLine(true);
				lineText.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_bg));
				lineText.setTextSize(12);
				flowLayout.addView(lineText, lineTextLayoutParams);

				// A "、" separator is placed between fields, not after the last one. The text
				// segments around the markers are not shown in this row.
				if (j < count - 1)
				{
					TextView textView_ = new TextView(this);
					ViewGroup.LayoutParams textViewLayoutParams_ = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					textView_.setText("、");
					textView_.setTextSize(16f);
					flowLayout.addView(textView_, textViewLayoutParams_);
				}
			}

			flowLayout.setLayoutParams(flowLayoutParams);
			linearLayout.addView(flowLayout);
		}

	}

	/**
	 * Description: 创建问答题
	 * 
	 * @param linearLayout
	 */
	private void createQALayout(LinearLayout linearLayout)
	{
		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		// Only the first item is used: its id becomes the id of the single multi-line answer
		// field, which nextCheckforWenDa finds again by that id.
		Item item = currQuestion.itemList.get(0);
		EditText editText = new EditText(this);
		editText.setMinWidth(100);
		LayoutParams editTextLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		editTextLayoutParams.setMargins(10, 0, 0, 15);
		editText.setId(Integer.parseInt(item.itemId));
		editText.setSingleLine(false);
		editText.setMinLines(2);
		editText.setBackgroundResource(R.drawable.wjmm_input_bg);
		editText.setLayoutParams(editTextLayoutParams);
		linearLayout.addView(editText);
	}

	/**
	 * Builds the view tree for currQuestion by its type code: "1" single choice, "2" multiple
	 * choice, "3" fill-in, "4" free text, "6" matrix, "7" sorting, "8" limited sorting. A question
	 * without items, or with any other type code, gets an empty layout.
	 */
	private LinearLayout createLinearLayout()
	{
		LinearLayout linearLayout = new LinearLayout(this);
		int itemSize = 0;
		if (currQuestion.itemList != null)
		{
			itemSize = currQuestion.itemList.size();
		}

		if (itemSize > 0)
		{
			if ("1".equals(currQuestion.type))
			{
				createRadioGroup(linearLayout, itemSize);
			}
			else if ("2".equals(currQuestion.type))
			{
				createCheckBox(linearLayout, itemSize);
			}
			else if ("3".equals(currQuestion.type))
			{
				createFlowLayout(linearLayout);
			}
			else if ("4".equals(currQuestion.type))
			{
				createQALayout(linearLayout);
			}
			/* 矩阵单选和排序题样式生成 */
			else if ("6".equals(currQuestion.type))
			{
				createMatrixRadioGroup(linearLayout, currQuestion.itemList);
			}
			else if ("7".equals(currQuestion.type))
			{
				createSorting(linearLayout, currQuestion.itemList);
			}
			else if ("8".equals(currQuestion.type))
			{
				createSortLimit(linearLayout, currQuestion.itemList);
			}
		}
		return linearLayout;
	}

	/**
	 * 矩阵单选题
	 * 
	 * @param linearLayout
	 * @param items
	 */
	@SuppressLint("NewApi")
	private void createMatrixRadioGroup(LinearLayout linearLayout, List<Item> items)
	{
		// Builds one block per column: the column name and a RadioGroup with one button per row
		// item, so each column takes exactly one row. An item counts as a column when colItemName
		// is non-empty and not the text "null", and as a row when itemName passes the same test;
		// one item can be both.
		linearLayout.setPadding(10, 0, 0, 0);

		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		List<Item> items_colItemName = new ArrayList<Item>();
		for (Item item : items)
		{
			String temp = item.colItemName;// 列项名称
			if (!TextUtils.isEmpty(temp) && !temp.equals("null"))
			{
				Item o = new InvestigationStartActivity().new Item();
				o.itemId = item.itemId;
				o.itemName = item.itemName;
				o.nextQuestionId = item.nextQuestionId;
				o.no = item.no;
				o.img = item.img;
				o.textSize = item.textSize;
				o.colItemName = item.colItemName;
				items_colItemName.add(o);
			}
		}
		// 列排序
		Collections.sort(items_colItemName, new Comparator<Item>()
		{
			@Override
			public int compare(Item sr1, Item sr2)
			{
				// Compares no as strings, so "10" sorts before "2". nextMatrix sorts the columns
				// the same way, and the column index k in the button ids depends on this order
				// matching.
				return sr1.no.compareTo(sr2.no);

			}

		});
		// 行项集合

		List<Item> items_itemName = new ArrayList<Item>();
		for (Item item : items)
		{
			String temp = item.itemName;
			if (!TextUtils.isEmpty(temp) && !temp.equals("null"))
			{
				Item o = new InvestigationStartActivity().new Item();
				o.itemId = item.itemId;
				o.itemName = item.itemName;
				o.nextQuestionId = item.nextQuestionId;
				o.no = item.no;
				o.img = item.img;
				o.textSize = item.textSize;
				o.colItemName = item.colItemName;
				items_itemName.add(o);
			}
		}

		// 行排序
		Collections.sort(items_itemName, new Comparator<Item>()
		{
			@Override
			public int compare(Item sr1, Item sr2)
			{
				return sr1.no.compareTo(sr2.no);

			}

		});

		// 布局添加
		if (items_colItemName == null || items_colItemName.isEmpty())
			return;
		// With no column items nothing below the title is built.
		for (int k = 0; k < items_colItemName.size(); k++)
		{
			final LinearLayout itemLl = new LinearLayout(this);
			itemLl.setOrientation(LinearLayout.VERTICAL);
			itemLl.setGravity(Gravity.CENTER_VERTICAL);
			LayoutParams itemLl_Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			itemLl.setLayoutParams(itemLl_Params);

			TextView textViewItem = new TextView(this);
			LayoutParams textViewItem_Params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			textViewItem_Params.setMargins(10, 15, 0, 15);
			textViewItem.setText(items_colItemName.get(k).colItemName);
			textViewItem.setTextSize(16f);
			textViewItem.setTextColor(Color.BLACK);
			textViewItem.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
			textViewItem.setLayoutParams(textViewLayoutParams);
			itemLl.addView(textViewItem);

			// Inside a RadioGroup the platform keeps one button checked per column, so unlike the
			// single-choice rows no listener is needed here.
			RadioGroup itemRg = new RadioGroup(this);

			for (Item item : items_itemName)
			{
				RadioButton radioButton = new RadioButton(this);
				RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				radioButtonLayoutParams.setMargins(0, 10, 0, 10);
				radioButton.setPadding(15, 0, 0, 0);
				// 按钮id为行项id后接列序号
				int rid = Integer.parseInt(item.itemId + k);
				// itemId + k is string concatenation, not addition: row item "35" in column 2
				// gives "352", parsed to id 352. nextMatrix rebuilds the id the same way to read
				// the selection.
				radioButton.setId(rid);
				radioButton.setText(item.itemName);

				radioButton.setTextColor(Color.BLACK);
				radioButton.setButtonDrawable(R.drawable.radiobutton02);
				radioButton.setBackgroundResource(R.drawable.wjmm_input_bg);
				radioButton.setLayoutParams(radioButtonLayoutParams);
				itemRg.addView(radioButton);
			}
			itemLl.addView(itemRg);
			linearLayout.addView(itemLl);
		}
	}

	/**
	 * 限制排序题
	 * 
	 * @param linearLayout
	 * @param listItem
	 */
	@SuppressLint("NewApi")
	private void createSortLimit(LinearLayout linearLayout, List<Item> listItem)
	{
		// Like createSorting, but the rank dialog offers only limitNum ranks, and nextSort(true)
		// later requires only limitNum ranked items. The list passed in is currQuestion.itemList
		// itself, so ranks stored in sortItem and the reordering below change the shared question
		// data.
		linearLayout.setPadding(10, 0, 0, 0);
		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		// The list comes from the sort_list layout; the adapter calls sortClick with the index of
		// the tapped item, which is passed on to the dialog as the item to rank.
		View rootView = LayoutInflater.from(InvestigationDoingActivity.this).inflate(R.layout.sort_list, null);
		linearLayout.addView(rootView);
		final MySListView lv = (MySListView) rootView.findViewById(R.id.listView);
		final List<Item> itemList = listItem;
		// The adapter field holds the adapter of the sort question built last; the dialog
		// callback refreshes the adapter of its own list.
		adapter = new SortAdapter(InvestigationDoingActivity.this, listItem, new SortAdapter.OnSortClick()
		{
			@Override
			public void sortClick(int item, String itemName, int minId)
			{
				// The dialog offers limitNum ranks and reports the picked row as position, so rank
				// = position + 1.
				MyAnswerDialog myAnswerDialog = new MyAnswerDialog(InvestigationDoingActivity.this, currQuestion.limitNum, item,
						new MyAnswerDialog.OnAnswerItemClickListener()
						{
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id, int item)
							{
								// Assigns the picked rank. If another item already holds that
								// rank, it takes over the picked item's old rank (0 if it had
								// none), so ranks stay unique.
								int sortItem = position + 1;
								for (int i = 0; i < itemList.size(); i++)
								{
									int currSortItem = itemList.get(i).sortItem;
									if (currSortItem == sortItem)
									{
										// Example: A has rank 1, B rank 2, C none (0). Giving C
										// rank 1 sets A to C's old 0; the step below then marks A
										// and C as 999999, C gets 1, sorting gives C, B, A, and A
										// drops back to 0, so the list shows C1, B2, A unranked.
										itemList.get(i).sortItem = itemList.get(item).sortItem;
									}
								}
								for (int i = 0; i < itemList.size(); i++)
								{
									if (itemList.get(i).sortItem == 0)
									{
										// Unranked items are lifted to 999999 only for the sort,
										// so they end up after every ranked item; the loop after
										// the sort turns them back into 0.
										itemList.get(i).sortItem = 999999;
									}
								}
								// Set after the two loops so the picked item is neither swapped
								// nor marked as unranked.
								itemList.get(item).sortItem = sortItem;
								Collections.sort(itemList, new Comparator<Item>()
								{
									@Override
									public int compare(Item sr1, Item sr2)
									{
										// Ranks are compared as numbers, so the unranked marker
										// 999999 sorts after every rank.
										return Integer.valueOf(sr1.sortItem).compareTo(Integer.valueOf(sr2.sortItem));

									}

								});
								// Collections.sort is stable, so unranked items keep their
								// previous relative order before being reset to 0 here.
								for (int i = 0; i < itemList.size(); i++)
								{
									if (itemList.get(i).sortItem == 999999)
									{
										itemList.get(i).sortItem = 0;
									}
								}
								((SortAdapter) lv.getAdapter()).notifyDataSetChanged();
							}
						});
				myAnswerDialog.show();
			}
		});
		lv.setAdapter(adapter);

	}

	/**
	 * 排序题
	 * 
	 * @param linearLayout
	 * @param listItem
	 */
	@SuppressLint("NewApi")
	private void createSorting(LinearLayout linearLayout, List<Item> listItem)
	{
		// Full sorting question: the same dialog flow as createSortLimit, except that the dialog
		// offers as many ranks as there are items and nextSort(false) requires every item to be
		// ranked.
		linearLayout.setPadding(10, 0, 0, 0);
		TextView textView = new TextView(this);
		LayoutParams textViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		textViewLayoutParams.setMargins(10, 0, 0, 15);
		textView.setText(currQuestion.no + "、" + currQuestion.title);
		textView.setTextSize(16f);
		textView.setTextColor(Color.BLACK);
		textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		textView.setLayoutParams(textViewLayoutParams);
		linearLayout.addView(textView);

		View rootView = LayoutInflater.from(InvestigationDoingActivity.this).inflate(R.layout.sort_list, null);
		linearLayout.addView(rootView);
		final MySListView lv = (MySListView) rootView.findViewById(R.id.listView);
		final List<Item> itemList = listItem;
		adapter = new SortAdapter(InvestigationDoingActivity.this, listItem, new SortAdapter.OnSortClick()
		{
			@Override
			public void sortClick(int item, String itemName, int minId)
			{
				// Maximum rank is the item count, for example four items give ranks 1 to 4.
				MyAnswerDialog myAnswerDialog = new MyAnswerDialog(InvestigationDoingActivity.this, itemList.size(), item,
						new MyAnswerDialog.OnAnswerItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id, int item)
					{
						// Rank swapping, unranked marking and the stable sort work as in
						// createSortLimit.
						int sortItem = position + 1;
						for (int i = 0; i < itemList.size(); i++)
						{
							int currSortItem = itemList.get(i).sortItem;
							if (currSortItem == sortItem)
							{
								itemList.get(i).sortItem = itemList.get(item).sortItem;
							}
						}
						for (int i = 0; i < itemList.size(); i++)
						{
							if (itemList.get(i).sortItem == 0)
							{
								itemList.get(i).sortItem = 999999;
							}
						}
						itemList.get(item).sortItem = sortItem;
						Collections.sort(itemList, new Comparator<Item>()
						{
							@Override
							public int compare(Item sr1, Item sr2)
							{
								// Numeric comparison, as in the limited sort: the marker 999999
								// stays after every rank.
								return Integer.valueOf(sr1.sortItem).compareTo(Integer.valueOf(sr2.sortItem));

							}

						});
						for (int i = 0; i < itemList.size(); i++)
						{
							if (itemList.get(i).sortItem == 999999)
							{
								itemList.get(i).sortItem = 0;
							}
						}
						((SortAdapter) lv.getAdapter()).notifyDataSetChanged();
					}
				});
				myAnswerDialog.show();
			}
		});
		lv.setAdapter(adapter);

	}

	/**
	 * Binds the screen views and fills the header with the title, publish time and author from
	 * whole. It must run after setContentView, and whole must already be set.
	 */
	@SuppressLint("NewApi")
	private void init()
	{

		myProgressBar = (ProgressBar) findViewById(R.id.myProssBar);
		pre = (Button) findViewById(R.id.pre);
		next = (Button) findViewById(R.id.next);
		textView = (TextView) findViewById(R.id.percent);
		textView.setTextAppearance(this, R.style.detailProcess);
		answerBody = (LinearLayout) findViewById(R.id.answerBody);
		answer_list = (ListView) findViewById(R.id.answer_list);

		title = (TextView) findViewById(R.id.title);
		time = (TextView) findViewById(R.id.time);
		author = (TextView) findViewById(R.id.author);
		title.setTextAppearance(this, R.style.detailTitle);
		title.setText(whole.title);
		time.setTextAppearance(this, R.style.detailTime);
		time.setText("发布时间：" + whole.startTime);
		author.setTextAppearance(this, R.style.detailTime);
		author.setText("作者：" + whole.createUserName);
		// These three values are kept for the bundle sent to InvestigationEndActivity when the
		// survey ends.
		titleValue = whole.title;
		timeValue = whole.startTime;
		authorValue = whole.createUserName;

	}

	/**
	 * Shows the same quit confirmation as the back key.
	 */
	public void onUpClicked(View v)
	{
		showQuitDialog();
	}

	/**
	 * A first back press opens the quit confirmation and consumes the event, so back never leaves
	 * the survey without confirmation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			showQuitDialog();

			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Two-button confirmation: the first clears the static answer and closes the screen, the
	 * second only closes the dialog. The dialog is stored in mDialog.
	 */
	private void showQuitDialog()
	{
		String op[] =
		{ getText(R.string.queding).toString(), getText(R.string.quxiao).toString() };
		ClickInterface ci[] =
		{ new ClickInterface()
		{

			@Override
			public void clickCallback()
			{
				// Clearing the static answer here discards everything entered so far.
				answer = null;
				InvestigationDoingActivity.this.finish();

			}

			@Override
			public void clickCallback(Object obj)
			{

			}
		}, new ClickInterface()
		{

			@Override
			public void clickCallback()
			{

			}

			@Override
			public void clickCallback(Object obj)
			{

			}
		}, };

		mDialog = showDialog(-1, getText(R.string.tishi).toString(), getText(R.string.confirm_quit_answer).toString(), op, ci);
	}

	/**
	 * Refreshes the navigation state for currQuestion; onCreate and onNewIntent call it after
	 * currQuestion and the counters are set. preQuestionId is filled from the list only when
	 * nothing set it before.
	 */
	private void set()
	{
		List<Question> questionList = whole.questionList;
		if (questionList != null && questionList.size() > 0 && StringUtil.isEmpty(currQuestion.preQuestionId))
		{
			// 找出下一题指向当前题的问题，作为上一题
			for (Question question : questionList)
			{
				// A question reached by next keeps the one it was reached from (set by
				// nextOnClickListener), so going back follows the path the user took. Otherwise the
				// previous question is the first one, in list order, whose nextQuestionId points at
				// this one.
				if (!StringUtil.isEmpty(question.nextQuestionId) && !StringUtil.isEmpty(currQuestion.questionId)
						&& question.nextQuestionId.equals(currQuestion.questionId))
				{
					currQuestion.preQuestionId = question.questionId;
					break;
				}
			}
		}
		// The bar runs from 0 to 100 and shows the share of currQuestionNum in totalQuestionNum.
		myProgressBar.setMax(100);
		// Integer arithmetic: question 3 of 8 gives 300 / 8 = 37. A total of 0 shows 0 instead of
		// dividing by zero.
		myProgressBar.setProgress(totalQuestionNum != 0 ? (currQuestionNum * 100) / totalQuestionNum : 0);
		pre.setOnClickListener(preOnClickListener);
		next.setOnClickListener(nextOnClickListener);
		textView.setText((totalQuestionNum != 0 ? Math.round((currQuestionNum * 100) / totalQuestionNum) : 0) + "%");
	}

	/**
	 * Removes the stored answer of currQuestion, if any. The validators call it just before adding
	 * a new answer, and the back handler calls it to drop the answer of the question being left.
	 */
	private void isAnswered()
	{
		List<AnswerQuestion> list = answer.questionList;
		if (list != null && list.size() > 0)
		{
			for (AnswerQuestion q : list)
			{
				if (q.questionId.equals(currQuestion.questionId))
				{
					// The loop breaks right after the removal, so the for-each iterator is not
					// advanced over the changed list.
					list.remove(q);
					break;
				}
			}
		}
	}

	/**
	 * 题目的跳转，移除跳过题目的答案
	 * 
	 * @param preno
	 * @param nextno
	 */
	private void removeAnsweredQuestions(int preno, int nextno)
	{
		// Removes the answers of every question whose no lies strictly between preno and nextno.
		// Example: a jump from question 3 to question 7 removes the answers to 4, 5 and 6.
		try
		{
			List<Question> removedQuestionList = new ArrayList<Question>();
			List<Question> lists = whole.questionList;
			for (Question q : lists)
			{
				// q.no must be an integer string; the inner loop matches each question against
				// every number in the gap.
				for (int i = preno + 1; i < nextno; i++)
				{
					if (Integer.parseInt(q.no) == i)
					{
						removedQuestionList.add(q);
					}
				}
			}

			List<AnswerQuestion> answerQlist = answer.questionList;
			if (answerQlist != null && answerQlist.size() > 0)
			{
				// Removing through the iterator lets the scan go on over the remaining answers.
				Iterator<AnswerQuestion> iterator = answerQlist.iterator();
				while (iterator.hasNext())
				{
					AnswerQuestion answerQues = iterator.next();
					for (Question desQuestion : removedQuestionList)
					{
						if (answerQues.questionId.equals(desQuestion.questionId))
						{
							iterator.remove();
							break;
						}
					}
				}
			}
		}
		catch (ConcurrentModificationException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 单选按钮组的下一题的判断事件
	 */
	private void nextCheckforDanXuan()
	{
		// Validates a single-choice question and, when valid, stores the answer and sets
		// currQuestion.nextQuestionId. nextable ends false when no option is found checked or the
		// chosen option's input field is empty or longer than 450 characters.
		nextable = true;
		// This scan also catches a button checked through focusChangeListener, which does not set
		// radioGroupChecked itself.
		nextCheckedForDanXuanAnswer();

		if (radioGroupChecked)
		{
			List<Item> itemList;
			itemList = currQuestion.itemList;
			// 选中的item
			Item item = null;
			for (Item item_ : itemList)
			{
				if (item_.itemId.equals("" + radioGroupCheckId))
				{
					item = item_;
					break;
				}
			}
			int itemId = 0;

			// 选项带有输入框
			if (!item.textSize.equals("0"))
			{
				// Same id formula as the field built in createRadioGroup: item 1200 maps to field
				// 401.
				itemId = radioGroupCheckId * 2 - 1999;
				EditText editText = (EditText) findViewById(itemId);
				String userInput = editText.getText().toString();
				if (StringUtil.isEmpty(userInput))
				{
					// Returning before the answer is stored leaves any earlier stored answer for
					// this question in place.
					nextable = false;
					Toast.makeText(InvestigationDoingActivity.this, getText(R.string.please_input_content), Toast.LENGTH_SHORT).show();
					return;
				}
				else if (userInput.length() > 450)
				{
					nextable = false;
					Toast.makeText(InvestigationDoingActivity.this, getText(R.string.most_input450), Toast.LENGTH_SHORT).show();
					return;
				}

				AnswerQuestion question = new AnswerQuestion();
				question.questionId = currQuestion.questionId;
				AnswerItem answerItem = new AnswerItem();
				answerItem.itemId = radioGroupCheckId + "";
				answerItem.textContent = userInput;
				question.itemList.add(answerItem);
				// Replaces any earlier answer to this question before the new one is added.
				isAnswered();
				answer.questionList.add(question);
			}
			else
			{
				AnswerQuestion question = new AnswerQuestion();
				question.questionId = currQuestion.questionId;
				AnswerItem answerItem = new AnswerItem();
				answerItem.itemId = radioGroupCheckId + "";
				answerItem.textContent = "";
				question.itemList.add(answerItem);
				isAnswered();
				answer.questionList.add(question);
			}

			if (nextable)
			{
				// Branching: the chosen option's nextQuestionId wins when it is non-empty and not
				// "0".
				if (!StringUtil.isEmpty(item.nextQuestionId) && !item.nextQuestionId.equals("0"))
				{
					currQuestion.nextQuestionId = item.nextQuestionId;

				}
				else
				{
					// Otherwise the next question is the one numbered one higher, for example no 4
					// after no 3. If no question has that number, nextQuestionId keeps its earlier
					// value.
					List<Question> questionList = whole.questionList;
					if (questionList != null && questionList.size() > 0)
					{
						for (Question question : questionList)
						{
							if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
							{
								currQuestion.nextQuestionId = question.questionId;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			nextable = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.question_must_answer), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Validates a matrix question: it rebuilds the row and column lists as createMatrixRadioGroup
	 * does and reads each column's buttons by the same concatenated ids. A button that cannot be
	 * found is treated as unchecked.
	 */
	private void nextMatrix()
	{
		nextable = true;
		List<Item> items = currQuestion.itemList;
		List<Item> selectItem = new ArrayList<Item>();
		List<Item> items_itemName = new ArrayList<Item>();
		for (Item item : items)
		{
			String temp = item.itemName;
			if (!TextUtils.isEmpty(temp) && !temp.equals("null"))
			{
				Item o = new InvestigationStartActivity().new Item();
				o.itemId = item.itemId;
				o.itemName = item.itemName;
				o.nextQuestionId = item.nextQuestionId;
				o.no = item.no;
				o.img = item.img;
				o.textSize = item.textSize;
				o.colItemName = item.colItemName;
				items_itemName.add(o);
			}
		}
		List<Item> items_colItemName = new ArrayList<Item>();
		for (Item item : items)
		{
			String temp = item.colItemName;// 列项名称
			if (!TextUtils.isEmpty(temp) && !temp.equals("null"))
			{
				Item o = new InvestigationStartActivity().new Item();
				o.itemId = item.itemId;
				o.itemName = item.itemName;
				o.nextQuestionId = item.nextQuestionId;
				o.no = item.no;
				o.img = item.img;
				o.textSize = item.textSize;
				o.colItemName = item.colItemName;
				items_colItemName.add(o);
			}
		}
		// 列排序，与 createMatrixRadioGroup 显示的列顺序一致（按钮 id 里的列序号按这个顺序）
		Collections.sort(items_colItemName, new Comparator<Item>()
		{
			@Override
			public int compare(Item sr1, Item sr2)
			{
				return sr1.no.compareTo(sr2.no);
			}
		});
		// Columns are visited in sorted order, so selectItem lists the chosen rows column by
		// column.
		for (int k = 0; k < items_colItemName.size(); k++)
		{
			for (Item item : items_itemName)
			{
				int rid = Integer.parseInt(item.itemId + k);
				RadioButton rb = (RadioButton) findViewById(rid);
				if (rb != null && rb.isChecked())
				{
					selectItem.add(item);// 这些是选中的的列表项
				}
			}

		}
		// Fewer selections than columns means some column has no choice, and the question is
		// refused.
		if (selectItem.size() < items_colItemName.size())
		{
			nextable = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.question_must_answer), Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isAnswer = true;
		if (isAnswer)
		{
			// Only the row chosen in the first column decides the branch target.
			Item selectOne = selectItem.get(0);
			if (!StringUtil.isEmpty(selectOne.nextQuestionId) && !selectOne.nextQuestionId.equals("0"))
			{
				currQuestion.nextQuestionId = selectOne.nextQuestionId;
			}
			else
			{
				List<Question> questionList = whole.questionList;
				if (questionList != null && questionList.size() > 0)
				{
					for (Question question : questionList)
					{
						if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
						{
							currQuestion.nextQuestionId = question.questionId;
							break;
						}
					}
				}
			}
			AnswerQuestion question = new AnswerQuestion();
			question.questionId = currQuestion.questionId;
			question.questionType = "6";
			int i = 0;
			for (Item selectOne2 : selectItem)
			{

				AnswerItem answerItem = new AnswerItem();
				answerItem.itemId = selectOne2.itemId;
				// Pairs the i-th selection with the i-th column. This relies on selectItem being
				// filled column by column, with exactly one selection per column after the size
				// check, and on the column list being sorted by no as the one used for display.
				answerItem.textContent = items_colItemName.get(i++).itemId;

				question.itemList.add(answerItem);
			}
			isAnswered();
			answer.questionList.add(question);
		}
	}

	/**
	 * Validates a sorting question; flag is true for the limited type "8". It sorts a copy of the
	 * items, so currQuestion.itemList keeps its order, and collects every item with a non-zero
	 * rank.
	 */
	private void nextSort(boolean flag)
	{
		nextable = true;
		List<Item> items = new ArrayList<Item>(currQuestion.itemList);
		List<Item> selectItem = new ArrayList<Item>();
		Collections.sort(items, new Comparator<Item>()
		{
			@Override
			public int compare(Item sr1, Item sr2)
			{
				// Numeric comparison, so unranked items (0) sort first and rank 2 sorts before 10.
				// The answer's item order follows this comparison.
				return Integer.valueOf(sr1.sortItem).compareTo(Integer.valueOf(sr2.sortItem));

			}

		});
		for (Item selectOne : items)
		{
			int check = selectOne.sortItem;
			if (check != 0)
			{
				selectItem.add(selectOne);
			}
		}

		// Type "7" needs every item ranked; type "8" needs limitNum ranked items. Example: five
		// items with limitNum 3 pass once three of them have ranks.
		int limitNum = items.size();
		if (flag)
		{
			limitNum = currQuestion.limitNum;
		}
		if (selectItem.size() < limitNum)
		{
			nextable = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.question_must_answer), Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isAnswer = true;
		if (isAnswer)
		{
			// Only the first ranked item, in the order above, decides the branch target.
			Item selectOne = selectItem.get(0);
			if (!StringUtil.isEmpty(selectOne.nextQuestionId) && !selectOne.nextQuestionId.equals("0"))
			{
				currQuestion.nextQuestionId = selectOne.nextQuestionId;
			}
			else
			{
				List<Question> questionList = whole.questionList;
				if (questionList != null && questionList.size() > 0)
				{
					for (Question question : questionList)
					{
						if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
						{
							currQuestion.nextQuestionId = question.questionId;
							break;
						}
					}
				}
			}
			AnswerQuestion question = new AnswerQuestion();
			question.questionId = currQuestion.questionId;
			if (flag)
			{
				question.questionType = "8";
			}
			else
			{
				question.questionType = "7";
			}
			// The answer lists item ids in rank order with empty text.
			for (Item selectOne2 : selectItem)
			{

				AnswerItem answerItem = new AnswerItem();
				answerItem.itemId = selectOne2.itemId;
				answerItem.textContent = "";

				question.itemList.add(answerItem);
			}
			isAnswered();
			answer.questionList.add(question);
		}
	}

	/**
	 * 多选按钮组的下一题的判断事件
	 */
	private void nextCheckforDuoXaun()
	{
		// Validates a multiple-choice question: at least one box, at most limitNum when limitNum
		// is non-zero, and for each checked option with an input field a text of 1 to 450
		// characters. When valid it stores one AnswerItem per checked box.
		nextable = true;
		List<Item> items = currQuestion.itemList;
		List<Item> selectItem = new ArrayList<Item>();
		CheckBox checkbox = new CheckBox(InvestigationDoingActivity.this);
		for (Item item : items)
		{
			checkbox = (CheckBox) findViewById(Integer.parseInt(item.itemId));
			if (checkbox.isChecked())
			{
				selectItem.add(item);
			}
		}

		// 无选择
		if (selectItem != null && selectItem.size() < 1)
		{
			// No box checked refuses the question.
			nextable = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.question_must_answer), Toast.LENGTH_SHORT).show();
			return;
		}
		// 限制选择
		if (currQuestion.limitNum != 0 && selectItem.size() > currQuestion.limitNum)
		{
			// A limitNum of 0 means no upper limit. Example: with limitNum 2, three checked boxes
			// are refused.
			nextable = false;
			Toast.makeText(getBaseContext(), getString(R.string.limit_num_prefix) + currQuestion.limitNum + getString(R.string.limit_num_suffix),
					Toast.LENGTH_SHORT).show();
			return;
		}
		boolean isAnswer = true;
		// The loop stops at the first checked option whose text is empty or too long, showing one
		// message.
		for (Item selectOne : selectItem)
		{
			if (!selectOne.textSize.equals("0"))
			{
				EditText editText = (EditText) findViewById(Integer.parseInt(selectOne.itemId) * 2 - 1999);
				String userInput = editText.getText().toString();
				if (StringUtil.isEmpty(userInput))
				{
					nextable = false;
					isAnswer = false;
					Toast.makeText(InvestigationDoingActivity.this, getText(R.string.please_input_content), Toast.LENGTH_SHORT).show();
					break;
				}
				else if (userInput.length() > 450)
				{
					nextable = false;
					isAnswer = false;
					Toast.makeText(InvestigationDoingActivity.this, getText(R.string.most_input450), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		if (isAnswer)
		{
			// Only the first checked option in item order decides the branch target.
			Item selectOne = selectItem.get(0);
			if (!StringUtil.isEmpty(selectOne.nextQuestionId) && !selectOne.nextQuestionId.equals("0"))
			{
				currQuestion.nextQuestionId = selectOne.nextQuestionId;
			}
			else
			{
				List<Question> questionList = whole.questionList;
				if (questionList != null && questionList.size() > 0)
				{
					for (Question question : questionList)
					{
						if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
						{
							currQuestion.nextQuestionId = question.questionId;
							break;
						}
					}
				}
			}
			AnswerQuestion question = new AnswerQuestion();
			question.questionId = currQuestion.questionId;
			// Checked options with an input field carry their text; plain ones carry "".
			for (Item selectOne2 : selectItem)
			{
				if (!selectOne2.textSize.equals("0"))
				{
					EditText editText = (EditText) findViewById(Integer.parseInt(selectOne2.itemId) * 2 - 1999);
					String userInput = editText.getText().toString();
					AnswerItem answerItem = new AnswerItem();
					answerItem.itemId = selectOne2.itemId;
					answerItem.textContent = userInput;
					question.itemList.add(answerItem);
				}
				else
				{
					AnswerItem answerItem = new AnswerItem();
					answerItem.itemId = selectOne2.itemId;
					answerItem.textContent = "";
					question.itemList.add(answerItem);
				}

			}
			isAnswered();
			answer.questionList.add(question);
		}
	}

	/**
	 * Validates a fill-in question by finding each blank under currLinearLayout with the tag
	 * itemId + j, the tags set by createFlowLayout. Every blank must be non-empty, and the texts
	 * joined with trailing commas must not exceed 450 characters.
	 */
	private void nextCheckforTianKong()
	{
		nextable = true;
		List<EditText> lineList = new ArrayList<EditText>();
		boolean isAnswer = true;
		Item item = currQuestion.itemList.get(0);
		String text = item.itemName;
		int len = 0;
		// Must split exactly as createFlowLayout does (same "^^^" suffix) so that the blank count
		// and the tags itemId + j match the fields shown.
		String[] array = (text + "^^^").split("###");
		if (array != null && array.length > 0)
		{
			// Only segments before the last one end at a marker, so one field is read per "###".
			for (int j = 0; j < array.length; j++)
			{
				len += array[j].length();
				if (j != array.length - 1)
				{
					// findViewWithTag searches only this question's layout, so blanks of other
					// cached questions are not matched.
					EditText lineText = (EditText) currLinearLayout.findViewWithTag(Integer.parseInt(item.itemId) + j);
					lineList.add(lineText);
					len += 3;
				}
			}
		}
		if (len < text.length())
		{
			EditText lineText = (EditText) currLinearLayout.findViewWithTag(Integer.parseInt(item.itemId) + array.length);
			lineList.add(lineText);
		}

		if (lineList != null && lineList.size() > 0)
		{
			// The comma-joined text is built here and stored as a single AnswerItem under the
			// first item's id.
			StringBuffer sb = new StringBuffer(500);
			for (EditText line : lineList)
			{
				String userInput = line.getText().toString();
				if (StringUtil.isEmpty(userInput))
				{
					isAnswer = false;
					nextable = false;
					Toast.makeText(InvestigationDoingActivity.this, getText(R.string.please_input_content), Toast.LENGTH_SHORT).show();
					break;
				}
				else
				{
					// Each blank adds its text and a comma, so "x" and "y" give "x,y," and the
					// comma counts toward the 450 limit.
					sb.append(userInput).append(",");
				}
			}
			// This check runs even after an empty blank was found; the return below then skips
			// storing anything.
			if (sb.toString().length() > 450)
			{
				isAnswer = false;
				nextable = false;
				Toast.makeText(InvestigationDoingActivity.this, getText(R.string.all_most_input450), Toast.LENGTH_SHORT).show();
			}

			if (!isAnswer)
				return;

			// Fill-in questions do not branch: the next question is always the one numbered one
			// higher.
			List<Question> questionList = whole.questionList;
			if (questionList != null && questionList.size() > 0)
			{
				for (Question question : questionList)
				{
					if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
					{
						currQuestion.nextQuestionId = question.questionId;
						break;
					}
				}
			}
			AnswerQuestion question = new AnswerQuestion();
			question.questionId = currQuestion.questionId;

			AnswerItem answerItem = new AnswerItem();
			answerItem.itemId = item.itemId;
			answerItem.textContent = sb.toString();
			question.itemList.add(answerItem);
			isAnswered();
			answer.questionList.add(question);
		}

	}

	/**
	 * Validates a free-text question: the field found by the first item's id must hold 1 to 450
	 * characters. When valid, the next question is the one numbered one higher.
	 */
	private void nextCheckforWenDa()
	{
		nextable = true;
		boolean isAnswer = true;
		Item item = currQuestion.itemList.get(0);
		EditText editText = (EditText) findViewById(Integer.parseInt(item.itemId));
		// 用户输入答案
		String userInput = editText.getText().toString();
		// 如果答案为空，则给出提示
		if (StringUtil.isEmpty(userInput))
		{
			nextable = false;
			isAnswer = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.please_input_content), Toast.LENGTH_SHORT).show();
		}
		else if (userInput.length() > 450)
		{
			nextable = false;
			isAnswer = false;
			Toast.makeText(InvestigationDoingActivity.this, getText(R.string.most_input450), Toast.LENGTH_SHORT).show();
		}
		if (isAnswer)
		{
			List<Question> questionList = whole.questionList;
			if (questionList != null && questionList.size() > 0)
			{
				for (Question question : questionList)
				{
					if (Integer.parseInt(question.no) == (Integer.parseInt(currQuestion.no) + 1))
					{
						currQuestion.nextQuestionId = question.questionId;
						break;
					}
				}
			}
			// 真正的答案数据
			AnswerQuestion question = new AnswerQuestion();
			question.questionId = currQuestion.questionId;
			AnswerItem answerItem = new AnswerItem();
			answerItem.itemId = item.itemId;
			answerItem.textContent = userInput;
			question.itemList.add(answerItem);
			isAnswered();
			answer.questionList.add(question);
		}
	}

	/**
	 * Moves back along preQuestionId. The toast appears on question 1 or when the position is
	 * outside the total.
	 */
	OnClickListener	preOnClickListener			= new OnClickListener()
												{
													@Override
													public void onClick(View v)
													{
														if (currQuestionNum < 2 || currQuestionNum > totalQuestionNum)
														{
															Toast.makeText(InvestigationDoingActivity.this, "已经是第一题了", Toast.LENGTH_SHORT)
																	.show();
														}
														else
														{

															Bundle bundle = new Bundle();
															List<Question> questionList = whole.questionList;
															if (questionList != null && questionList.size() > 0)
															{
																// Finds the previous question by comparing the ids
																// as integers, so both must be numeric strings.
																for (Question question : questionList)
																{
																	if (currQuestion.preQuestionId != null
																			&& currQuestion.preQuestionId.length() > 0
																			&& Integer.parseInt(currQuestion.preQuestionId) == Integer
																					.parseInt(question.questionId))
																	{
																		// 移除跳过题目的答案
																		if (!question.no.equals(String.valueOf(Integer.valueOf(currQuestion.no) - 1)))
																		{
																			// A gap in the numbering means the forward move was
																			// a jump, so the answers between the two questions
																			// are removed again.
																			removeAnsweredQuestions(Integer.valueOf(question.no), Integer.valueOf(currQuestion.no));
																			// Undoes the forward shrink: a jump from 3 to 7 had
																			// removed 7 - 3 - 1 = 3 from the total, and going
																			// back from 7 to 3 adds the 3 again.
																			totalQuestionNum += Integer.valueOf(currQuestion.no) - Integer.valueOf(question.no) - 1;
																		}
																		break;
																	}
																}
															}

															// The answer to the question being left is dropped,
															// so it must be given again on the way forward.
															isAnswered();
															// The pre-decrement also changes the field before
															// the bundle is sent.
															bundle.putInt("currQuestionNum", --currQuestionNum);
															bundle.putString("currQuestionId", currQuestion.preQuestionId);
															bundle.putInt("totalQuestionNum", totalQuestionNum);
															bundle.putString("from", from);
															goActivity(bundle, InvestigationDoingActivity.this, InvestigationDoingActivity.class);
															// The layout stays in styleMap and answerBody, only
															// hidden, so onNewIntent can show it again with its
															// input.
															currLinearLayout.setVisibility(View.GONE);
														}

													}
												};

	/**
	 * Runs the validator for the current type, which sets nextable and
	 * currQuestion.nextQuestionId. When valid it either ends the survey or moves to the chosen
	 * question. A type without a validator here leaves nextable as the last validator left it.
	 */
	OnClickListener nextOnClickListener			= new OnClickListener()
												{

													@Override
													public void onClick(View v)
													{
														/**
														 * 根据type分别判断下一题控制逻辑
														 */

														if ("1".equals(currQuestion.type))
														{
															nextCheckforDanXuan();
														}
														else if ("2".equals(currQuestion.type))
														{
															nextCheckforDuoXaun();
														}
														else if ("3".equals(currQuestion.type))
														{
															nextCheckforTianKong();
														}
														else if ("4".equals(currQuestion.type))
														{
															nextCheckforWenDa();
														}
														else if ("6".equals(currQuestion.type))
														{
															nextMatrix();
														}
														else if ("7".equals(currQuestion.type))
														{
															nextSort(false);
														}
														else if ("8".equals(currQuestion.type))
														{
															nextSort(true);
														}
														// Ends on the last position (currQuestionNum >=
														// totalQuestionNum) or when nextQuestionId is "1" or
														// "2".
														if (nextable)
														{
															// 最后一题或下一题编号为"1"/"2"时结束答题
															if (currQuestionNum < 1 || currQuestionNum > totalQuestionNum - 1
																	|| currQuestion.nextQuestionId.equals("1")
																	|| currQuestion.nextQuestionId.equals("2"))
															{
																// The static hand-off must be set before the end
																// screen starts; this screen closes right after.
																InvestigationEndActivity.userAnswer = answer;
																Bundle bundle = new Bundle();
																bundle.putString("surveyId", surveyId);
																bundle.putString("titleValue", titleValue);
																bundle.putString("timeValue", timeValue);
																bundle.putString("authorValue", authorValue);
																bundle.putString("from", from);
																goActivity(bundle, InvestigationDoingActivity.this, InvestigationEndActivity.class);
																InvestigationDoingActivity.this.finish();

															}
															else
															{
																Bundle bundle = new Bundle();
																List<Question> questionList = whole.questionList;
																if (questionList != null && questionList.size() > 0)
																{
																	for (Question question : questionList)
																	{
																		if (!StringUtil.isEmpty(currQuestion.nextQuestionId)
																				&& !StringUtil.isEmpty(question.questionId)
																				&& Integer.parseInt(currQuestion.nextQuestionId) == Integer
																						.parseInt(question.questionId))
																		{
																			// Records where the user came from, so set() keeps
																			// this link and the back button returns along the
																			// same path.
																			question.preQuestionId = currQuestion.questionId;
																			// 移除跳过题目的答案
																			if (!question.no.equals(String.valueOf(Integer.valueOf(currQuestion.no)
																					+ 1)))
																			{
																				removeAnsweredQuestions(Integer.valueOf(currQuestion.no),
																						Integer.valueOf(question.no));
																				// Example: at question 3 of 10, a jump to question 7
																				// removes 7 - 3 - 1 = 3 from the total, leaving 7;
																				// the position becomes 4, so progress shows 4 / 7.
																				totalQuestionNum -= Integer.valueOf(question.no)
																						- Integer.valueOf(currQuestion.no) - 1;
																			}
																			break;
																		}
																	}
																}
																bundle.putString("currQuestionId", currQuestion.nextQuestionId);
																// The position counts questions actually visited,
																// not question numbers, which is why the total is
																// adjusted for jumps.
																bundle.putInt("currQuestionNum", ++currQuestionNum);
																
																bundle.putInt("totalQuestionNum", totalQuestionNum);
																bundle.putString("from", from);
																goActivity(bundle, InvestigationDoingActivity.this, InvestigationDoingActivity.class);
																// Hidden rather than removed, so a later back step
																// finds this layout in styleMap with its input.
																currLinearLayout.setVisibility(View.GONE);
															}
														}

													}
												};
	/**
	 * 单选按钮组的选择事件
	 */
	OnClickListener	clickListener				= new OnClickListener()
												{

													// Keeps the single-choice buttons mutually
													// exclusive, since they sit in separate rows instead
													// of one RadioGroup. The tapped button's id equals
													// its item id.
													@Override
													public void onClick(View v)
													{
														int id = v.getId();

														// Marks the question as answered for
														// nextCheckforDanXuan, which still checks which
														// button is actually checked.
														radioGroupChecked = true;
														List<Item> itemList;
														itemList = currQuestion.itemList;
														for (Item item : itemList)
														{
															RadioButton rb = (RadioButton) findViewById(Integer.parseInt(item.itemId));
															if (id == Integer.parseInt(item.itemId))
															{
																rb.setChecked(true);
															}
															else
															{
																rb.setChecked(false);
															}
															// Input fields of options not chosen lose focus;
															// options without a field return null here and are
															// skipped.
															LineEditText lineText = (LineEditText) findViewById(Integer.parseInt(item.itemId)
																	* 2 - 1999);
															if (lineText != null)
															{
																if (!rb.isChecked())
																{
																	lineText.clearFocus();
																}
															}
														}
														// The tap sets a button id, which equals the item id
														// for buttons.
														radioGroupCheckId = id;
													}
												};
	/**
	 * Tapping an image selects the option it belongs to. The image id is itemId - 99, so image
	 * 1101 selects item 1200, and all other options are unchecked.
	 */
	OnClickListener	imageViewClickListener		= new OnClickListener()
												{

													@Override
													public void onClick(View v)
													{
														int id = v.getId();
														radioGroupChecked = true;
														List<Item> itemList;
														itemList = currQuestion.itemList;
														for (Item item : itemList)
														{
															RadioButton rb = (RadioButton) findViewById(Integer.parseInt(item.itemId));
															// Only single-choice images have this listener;
															// matrix and multiple-choice images have none.
															if (id == Integer.parseInt(item.itemId) - 99)
															{
																rb.setChecked(true);
															}
															else
															{
																rb.setChecked(false);
															}
															LineEditText lineText = (LineEditText) findViewById(Integer.parseInt(item.itemId)
																	* 2 - 1999);
															if (lineText != null)
															{
																if (!rb.isChecked())
																{
																	lineText.clearFocus();
																}
															}
														}
														// This stores the image id, not the item id;
														// nextCheckforDanXuan's scan replaces it with the
														// item id of the checked button before it is used.
														radioGroupCheckId = id;
													}
												};

	/**
	 * Focusing an option's input field selects that option: the field id itemId * 2 - 1999 is
	 * matched against each item, that button is checked and all others unchecked.
	 * radioGroupChecked is not set here; the scan in nextCheckforDanXuan finds the checked button.
	 */
	OnFocusChangeListener		focusChangeListener			= new OnFocusChangeListener()
															{
																@Override
																public void onFocusChange(View v, boolean hasFocus)
																{
																	if (hasFocus)
																	{
																		int id = v.getId();
																		List<Item> itemList;
																		itemList = currQuestion.itemList;
																		for (Item item : itemList)
																		{
																			RadioButton rb = (RadioButton) findViewById(Integer
																					.parseInt(item.itemId));
																			// Example: field 401 belongs to item 1200, since
																			// 1200 * 2 - 1999 = 401.
																			if (id == Integer.parseInt(item.itemId) * 2 - 1999)
																			{
																				rb.setChecked(true);
																			}
																			else
																			{
																				rb.setChecked(false);
																			}
																		}
																	}
																}
															};

	/**
	 * Runs after a box toggles itself and clears focus from the input field of every unchecked
	 * box, so typing is not left in an option that is not selected.
	 */
	OnClickListener				checkBoxOnClickListener		= new OnClickListener()
															{

																@Override
																public void onClick(View v)
																{
																	List<Item> itemList;
																	itemList = currQuestion.itemList;
																	for (Item item : itemList)
																	{
																		CheckBox cb = (CheckBox) findViewById(Integer.parseInt(item.itemId));
																		LineEditText lineText = (LineEditText) findViewById(Integer
																				.parseInt(item.itemId) * 2 - 1999);
																		// Options without an input field return null for the
																		// field and are skipped.
																		if (!cb.isChecked())
																		{
																			if (lineText != null)
																			{
																				lineText.clearFocus();
																			}
																		}
																	}
																}
															};

	/**
	 * Focusing an input field checks the box of its option, found by the same itemId * 2 - 1999
	 * formula. Other boxes keep their state, since several may be checked.
	 */
	OnFocusChangeListener		checkBoxFocusChangeListener	= new OnFocusChangeListener()
															{
																@Override
																public void onFocusChange(View v, boolean hasFocus)
																{
																	if (hasFocus)
																	{
																		int id = v.getId();
																		List<Item> itemList;
																		itemList = currQuestion.itemList;
																		for (Item item : itemList)
																		{
																			CheckBox cb = (CheckBox) findViewById(Integer.parseInt(item.itemId));
																			if (id == Integer.parseInt(item.itemId) * 2 - 1999)
																			{
																				cb.setChecked(true);
																			}
																		}
																	}
																}

															};

	/**
	 * Publish time and author copied from whole in init, forwarded to the end screen with
	 * titleValue.
	 */
	private String	timeValue;
	private String	authorValue;

	/**
	 * Receives each move sent by the next and back handlers. It restarts the countdown, reads the
	 * target question and counters from the bundle, then shows the cached layout of that question
	 * or builds and caches a new one.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		Bundle bundle = intent.getExtras();
		from = bundle.getString("from");
		// A new question starts unanswered for the single-choice check.
		radioGroupChecked = false;
		// Both branches are the same; this test runs before the counters are read from the bundle.
		if (currQuestionNum == totalQuestionNum)
		{
			next.setText(getResources().getString(R.string.countdown_str) + " " + timeStr);
			next.setBackgroundResource(R.drawable.navigation_bg_enable_false);
			next.setEnabled(false);
			initTimer();
			timer.schedule(timerTask, 0, 1000);
		}
		else
		{
			next.setText(getResources().getString(R.string.countdown_str) + " " + timeStr);
			next.setBackgroundResource(R.drawable.navigation_bg_enable_false);
			next.setEnabled(false);
			initTimer();
			timer.schedule(timerTask, 0, 1000);
		}

		if (bundle != null)
		{
			// The total is taken from the bundle because jumps change it; a missing key gives 0.
			totalQuestionNum = bundle.getInt("totalQuestionNum");
			// A position of 0 is ignored, keeping the current field value.
			if (bundle.getInt("currQuestionNum") != 0)
			{
				currQuestionNum = bundle.getInt("currQuestionNum");
			}
			// The id comes from nextQuestionId or preQuestionId. If no question matches,
			// currQuestion stays the question shown before.
			String currQuestionId = bundle.getString("currQuestionId");
			List<Question> questionList = whole.questionList;
			if (questionList != null && questionList.size() > 0)
			{
				for (Question question : questionList)
				{
					if (question.questionId.equals(currQuestionId))
					{
						currQuestion = question;
						break;
					}
				}
			}

			// A cached layout is shown again as it was left, with its checked boxes, typed text
			// and ranks.
			LinearLayout linearLayout = styleMap.get(currQuestion.questionId);
			if (null == linearLayout)
			{
				linearLayout = createLinearLayout();
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				currLinearLayout = linearLayout;
				styleMap.put(currQuestion.questionId, linearLayout);
				ViewGroup.LayoutParams linearLayoutLayoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				answerBody.addView(linearLayout, linearLayoutLayoutParams);
			}
			else
			{
				// A newly built layout is added with MATCH_PARENT height, while onCreate uses
				// WRAP_CONTENT for the first one.
				currLinearLayout = linearLayout;
				linearLayout.setVisibility(View.VISIBLE);

			}
			set();
		}
	}

	/**
	 * Returns the highest sortItem in the list, for example ranks 0, 3, 1 give 3. An empty list
	 * gives 0, and any exception, such as a null list, also gives 0.
	 */
	public int ArrayListMax(List<Item> sampleList)

	{

		int i;

		int totalCount;

		int maxDeviation;

		int temp;

		try
		{

			totalCount = sampleList.size();

			// With no items there is no first value to start from, so 0 is returned.
			if (totalCount < 1) return 0;

			maxDeviation = sampleList.get(0).sortItem;

			for (i = 0; i < totalCount; i++)
			{

				temp = sampleList.get(i).sortItem;

				if (temp > maxDeviation)

				maxDeviation = temp;

			}

		}

		catch (Exception ex)

		{

			// Any failure while reading the list is reported as 0, the same value as an empty
			// list.
			return 0;

		}

		return maxDeviation;

	}

	/**
	 * Reports the pause and the end of this page to the analytics library, paired with onResume
	 * under the same page name.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("InvestigationDoingActivity");
	}

	/**
	 * Reports the resume and the start of this page to the analytics library; the name must match
	 * the one in onPause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("InvestigationDoingActivity");
	}
}
