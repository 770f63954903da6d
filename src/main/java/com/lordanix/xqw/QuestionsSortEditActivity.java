/*
 * Loads an existing sort-type question from the server, lets the user edit its title, option
 * texts, option images and a limit number, then posts the edited question back. onCreate reads the
 * user id from preferences and the subject and question ids from the intent. setListDataInit
 * fetches the question and fills the shared list of AddVoteBean, and the nested adapter shows that
 * list and writes each edit back into it. onClick checks the input and sends the list as JSON. The
 * list and the count field are state shared by the fetch, the add button, the adapter's delete and
 * the submit.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.entity.QuestionInfo;
import com.lordanix.entity.QuestionOption;
import com.lordanix.entity.QuestionsRadioResponse;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.common.JsonController;
import com.lordanix.xqw.utils.AddVoteBean;
import com.lordanix.xqw.utils.Base64;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.lordanix.xqw.view.SelectPicPopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsSortEditActivity extends BaseActivity implements
		View.OnClickListener {
	/** 投票标题和选项列表 */
	private ListView question_listView;
	/**
	 * Backs the adapter; each entry is one option, and its index becomes the prefix of the image
	 * name sent on submit.
	 */
	private List<AddVoteBean> list = new ArrayList();
	private AddVoteListAdapter adapter;
	/**
	 * Option count used only for the 14-option cap; it is set from the fetched item count, raised
	 * on add and lowered in deleteItem, never recomputed from list.
	 */
	private int count = 0;
	private int tag = 0;
	/**
	 * Written by the delete dialog's checkbox and reset on confirm or cancel; it decides whether
	 * OK removes the whole option or only clears its image.
	 */
	private boolean checkboxflg = false;
	private SelectPicPopupWindow menuWindow;
	private static final int TAKE_PICTURE = 1;
	private static final int CAMERA = 0;
	private static final int SCALE = 5;
	private LinearLayout questionsradio_recommand_more;
	private EditText question_editTextTitle;
	private Button button_xuanxiang,button_submit;
	private EditText count_edittext;
	private View footView;
	private Bundle bundle;
	private String userId;
	private String subjectId,questionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionssort);
		// Reads the user id from the SZXQWConfig preferences under a key taken from a string
		// resource, defaulting to "" when none is stored.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		
		// Without extras, or without either key, subjectId and questionId stay null and are posted
		// that way by both requests.
		bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("subjectId")){
			subjectId = bundle.getString("subjectId");
		}
		if(bundle != null && bundle.containsKey("questionId")){
			questionId = bundle.getString("questionId");
		}
		// The fetch is asynchronous and its callbacks use the title field, the limit field and the
		// adapter created in initView, so the response must arrive after initView has run.
		setListDataInit();
		initView();
	}

	/**
	 * Posts the user, subject and question ids to preEditQuestion. On code "1" it fills the title
	 * and limit when non-empty and turns each QuestionOption into an AddVoteBean, with itemName as
	 * text and img as image path. Any other code shows errorInfo. A response that parses to null
	 * only closes the dialog.
	 */
	private void setListDataInit() {
		final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();
		AjaxParams params = new AjaxParams();
		
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("subjectId", subjectId);
		params.put("questionId", questionId);
		
		
		FinalHttp fh = new FinalHttp();
		fh.post(Constants.DOMAIN + "api/preEditQuestion", params,
				new AjaxCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onLoading(long count, long current) {
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(String t) {
						super.onSuccess(t);
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
						QuestionInfo questionInfo = JsonController.getInstance()
								.getQuestionInfo(t);
						if (questionInfo != null) {
							if (questionInfo.getCode().equals("1")) {
								if(questionInfo.getTitle() != null && questionInfo.getTitle().length()>0){
									question_editTextTitle.setText(questionInfo.getTitle());
								}
								if(questionInfo.getLimitNum() != null && questionInfo.getLimitNum().length()>0){
									count_edittext.setText(questionInfo.getLimitNum());
								}
								
								if (questionInfo.getItems() != null && questionInfo.getItems().size() > 0 ) {
									// Counting fetched items keeps the add button's cap in line
									// with them; with 5 fetched options, 9 more can be added.
									count = questionInfo.getItems().size();
									for (int i = 0; i < questionInfo.getItems().size(); i++) {
										QuestionOption questionOption = (QuestionOption) questionInfo.getItems().get(i);
										AddVoteBean addVoteBean = new AddVoteBean();
										addVoteBean.setOptions("");
										addVoteBean.setContext(questionOption.getItemName());
										addVoteBean.setImagePath(questionOption.getImg());
										list.add(addVoteBean);
									}
								}
								adapter.notifyDataSetChanged();
								SysUtil.autoSetListViewHeight(question_listView);
							} else {
								showShortToast(questionInfo.getErrorInfo());
							}
						} 
						
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
						// Any transport failure shows the same generic message resource, whatever
						// errorNo or strMsg say.
						showShortToast(R.string.info001);
					}
				});
	}

	/**
	 * The footer holds the add button, the submit button and the limit field, so they scroll below
	 * the options; addFooterView is called before setAdapter, which older Android versions
	 * require.
	 */
	private void initView() {
		questionsradio_recommand_more = (LinearLayout) this
				.findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		footView = getLayoutInflater().inflate(R.layout.questionsfoot_second,
				null);
		button_xuanxiang = (Button) footView.findViewById(R.id.button_xuanxiang);
		button_submit = (Button) footView.findViewById(R.id.button_submit);
		count_edittext = (EditText) footView.findViewById(R.id.count_edittext);
		button_xuanxiang.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		question_editTextTitle = (EditText) findViewById(R.id.question_editTextTitle);
		question_listView = (ListView) findViewById(R.id.question_listView);
		question_listView.setDivider(null);
		question_listView.addFooterView(footView);
		adapter = new AddVoteListAdapter(this);
		question_listView.setAdapter(adapter);
		SysUtil.autoSetListViewHeight(question_listView);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.questionsradio_recommand_more:
			this.finish();
			break;
		case R.id.button_xuanxiang:
			// With count at 13 a blank option is added, making 14; at 14 only the toast appears.
			// The list refresh runs in both cases.
			if (count < 14) {
				AddVoteBean bean = new AddVoteBean();
				bean.setOptions("");
				bean.setContext("");
				bean.setImagePath("");
				list.add(bean);
				count++;
			} else {
				Toast.makeText(QuestionsSortEditActivity.this, "最多支持14个选项", 0).show();
			}
			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		case R.id.button_submit:

			// The title must have 1 to 200 characters, checked on the raw text, so spaces count
			// and an all-space title passes.
			if (question_editTextTitle.getText().toString().equals("")
					|| question_editTextTitle.getText().toString().length() > 200) {
				Toast.makeText(QuestionsSortEditActivity.this, "题干内容字数0-200字", 0).show();
				return;
			}

			// Every option is checked; one with exactly "" blocks submit, while one holding only
			// spaces passes.
			boolean isNull = false;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getContext().equals("")) {
					isNull = true;
				}
			}
			if (isNull) {
				Toast.makeText(QuestionsSortEditActivity.this, "请输入选项内容", 0).show();
			} else {
				final String countStr = count_edittext.getText().toString();
				// Checks run in order: empty limit, fewer than 2 options, limit format, then limit
				// above the option count. With 3 options, "3" passes and "4" is rejected.
				if (countStr == null || countStr.length() <= 0) {
					Toast.makeText(QuestionsSortEditActivity.this,"请输入选项数",0).show();
					return;
				}
				if (list ==null || list.size() < 2) {
					Toast.makeText(QuestionsSortEditActivity.this,"选项最少为2个",0).show();
					return;
				}
				// The pattern needs a first digit from 1 to 9, so "0", "03", "-1" and "+2" are
				// rejected. A digit string beyond int range makes Integer.valueOf throw
				// NumberFormatException, which this method does not catch.
				if (countStr.matches("^[1-9]+\\d*$")) {
					if (Integer.valueOf(countStr) > list.size()) {
						Toast.makeText(QuestionsSortEditActivity.this,"最多选择应少于选项数",0).show();
						return;
					}
				} else {
					Toast.makeText(QuestionsSortEditActivity.this,"请输入大于0的数",0).show();
					return;
				}
				
				final ProgressDialog pdialog1 = new ProgressDialog(QuestionsSortEditActivity.this);
				pdialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog1.setMessage("正在提交，请稍候……");
				pdialog1.show();
				// Submit stays disabled until either callback turns it back on, so a second post
				// cannot start while one is pending.
				button_submit.setClickable(false);
				AjaxParams params = new AjaxParams();
				try {
					// The body is one JSON object: title, limitNum as a string and an items array
					// of itemName, imagePath and img. It travels as the single "jeason" field,
					// next to method "paixu" and the ids.
					JSONArray arrayjson = new JSONArray();

					JSONObject jobjet = new JSONObject();
					jobjet.put("title", question_editTextTitle.getText().toString());
					jobjet.put("limitNum", countStr);// 最多选择项数

					for (int i = 0; i < list.size(); i++) {
						JSONObject jsonItem;
						try {
							jsonItem = new JSONObject();
							AddVoteBean addvotebean = list.get(i);
							String imgPath = addvotebean.getImagePath();
							String image = "";
							// An imagePath naming an existing local file is read, re-encoded as PNG
							// (PNG ignores the quality value 90) and sent as Base64; the name sent
							// is the index plus "image.png", e.g. "2image.png" for the third
							// option. Any other option, such as one whose image value came from
							// the server, is sent with its text only.
							if (imgPath != null && imgPath.length() > 0 && new File(imgPath).exists()) {
								Bitmap bitmap = BitmapFactory
										.decodeStream(new FileInputStream(addvotebean
												.getImagePath()));
								ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
								if (bitmap != null) {
									bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArray);
									byte[] imageBytes = byteArray.toByteArray();
									if (imageBytes != null) {
										image = Base64.encodeBytes(imageBytes);
									}
								}
								jsonItem.put("itemName", addvotebean.getContext());
								jsonItem.put("imagePath", i + "" + "image.png");
								jsonItem.put("img", image);
							} else {
								jsonItem.put("itemName", addvotebean.getContext());
								jsonItem.put("imagePath", "");
								jsonItem.put("img", "");
							}
							arrayjson.put(jsonItem);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					jobjet.put("items", arrayjson);

					params.put("jeason", jobjet.toString());
					params.put("apiKey", "YOUR_API_KEY");
					params.put("method", "paixu");
					params.put("userId", userId);
					
					params.put("subjectId", subjectId);
					params.put("questionId", questionId);
					
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				FinalHttp fh = new FinalHttp();
				fh.post(Constants.DOMAIN + "api/editQuestion", params,
						new AjaxCallBack<String>() {
							@Override
							public void onStart() {
								super.onStart();
							}

							@Override
							public void onLoading(long count, long current) {
								super.onLoading(count, current);
							}

							@Override
							public void onSuccess(String t) {
								super.onSuccess(t);
								// Every success response closes the dialog and re-enables submit,
								// even one that parses to null. Code "1" shows the message and
								// closes the screen; any other code shows errorInfo and keeps the
								// screen for correction.
								QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance()
										.getQuestionsRadioResponse(t);
								if (pdialog1 != null && pdialog1.isShowing()) {
									pdialog1.dismiss();
								}
								button_submit.setClickable(true);
								if (questionsRadioResponse != null && questionsRadioResponse.getCode().equals("1")) {
									
									showShortToast(questionsRadioResponse.getErrorInfo());
									finish();
								} else if (questionsRadioResponse != null) {
									showShortToast(questionsRadioResponse.getErrorInfo());
								}
							}

							@Override
							public void onFailure(Throwable t, int errorNo, String strMsg) {
								super.onFailure(t, errorNo, strMsg);
								if (pdialog1 != null && pdialog1.isShowing()) {
									pdialog1.dismiss();
								}
								button_submit.setClickable(true);
								showShortToast(R.string.info001);
							}
						});
			}
			break;
		}

	}

	class AddVoteListAdapter extends BaseAdapter {
		private Integer index = -1;
		public LayoutInflater flater;

		public AddVoteListAdapter(Context context) {
			this.flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Lowering count along with the removal lets the add button offer the freed slot again.
		 */
		public void deleteItem(int position) {
			list.remove(position);
			count--;
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final VoteHolder holder;
			if (convertView == null) {
				holder = new VoteHolder();
				convertView = flater.inflate(R.layout.addmatrixquestionlistinfo, null);
				holder.question_editText = (EditText) convertView
						.findViewById(R.id.question_editText);
				holder.question_button = (Button) convertView.findViewById(R.id.question_button);
				holder.question_editText.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();
				holder.question_editText.setTag(position);
			}
			holder.question_editText.addTextChangedListener(new MyTextWatcher(holder));
			String text = list.get(position).getContext();

			if (text != null && !"".equals(text))
				holder.question_editText.setText(text.toString());
			else
				holder.question_editText.setText("");
			holder.question_editText.clearFocus();
			if (index != -1 && index == position) {
				// 如果当前的行就是最后一次输入的行，其EditText获得焦点
				holder.question_editText.requestFocus();
			}
			// The position is captured at bind time, so the dialog acts on the option this row
			// showed when it was bound.
			holder.question_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(QuestionsSortEditActivity.this,
							R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog.findViewById(R.id.title);
					title.setText("删除");
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							checkboxflg = isChecked;
						}
					});
					Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 勾选时删除整个选项，否则只清除图片
							if (checkboxflg) {
								// The flag is shared, so it is cleared here so that a later dialog
								// confirmed without touching the checkbox only clears the image.
								checkboxflg = false;
								deleteItem(position);
							} else {
								AddVoteBean bean = list.get(position);
								// An empty image path fails the non-empty check on submit, so this
								// option is then sent with blank imagePath and img.
								bean.setImagePath("");
								notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
					Button cel_btn = (Button) dialog.findViewById(R.id.cel_btn);
					cel_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							checkboxflg = false;
							dialog.dismiss();
						}
					});
					dialog.show();

				}
			});
			return convertView;
		}

		/**
		 * Keeps the holder rather than a position, so the tag is read when the text changes and
		 * follows the row through recycling.
		 */
		class MyTextWatcher implements TextWatcher {
			private VoteHolder mHolder;

			public MyTextWatcher(VoteHolder holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both branches write to the entry at the current tag; an empty entry is later
				// treated by submit as missing option text.
				if (s != null && !"".equals(s.toString())) {
					int position = (Integer) mHolder.question_editText.getTag();
					list.get(position).setContext(s.toString()); // 内容改变时将输入保存到对应选项
				} else {
					int position = (Integer) mHolder.question_editText.getTag();
					list.get(position).setContext(""); // 内容清空时同步清空对应选项
				}
			}
		}

		/**
		 * Cached in the row's tag so a recycled row reuses its views without calling findViewById
		 * again.
		 */
		class VoteHolder {
			public EditText question_editText;
			public Button question_button;
		}

	}
}
