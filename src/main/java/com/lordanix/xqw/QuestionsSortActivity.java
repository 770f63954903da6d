/*
 * Builds a screen for composing a ranking question: a title, a growing list of option rows and a
 * limit number, which are then posted to the server as one JSON string. onCreate seeds two option
 * rows into the shared list before initView attaches the adapter, because the adapter reads that
 * list directly. Edits in each row are written back into the list by a per-row TextWatcher, and
 * the delete dialog removes a row or clears its image. onClick validates everything and then sends
 * the request asynchronously, closing the screen only on a success code.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * 排序题
 */
public class QuestionsSortActivity extends BaseActivity implements
		OnClickListener {
	private static final int CAMERA = 0;
	private static final int SCALE = 5;
	private static final int TAKE_PICTURE = 1;
	private LinearLayout questionsradio_recommand_more; // 返回
	private View footView;
	private EditText question_editTextTitle, count_edittext;
	private Button button_xuanxiang, button_submit;
	private ListView question_listView;
	private AddVoteListAdapter adapter;
	private List<AddVoteBean> list;
	private SelectPicPopupWindow menuWindow;
	private Bundle bundle;
	/**
	 * Number of option rows; starts at 2 to match the two rows seeded by setListDataInit, is
	 * raised by the add button up to 14, and is lowered by deleteItem.
	 */
	private int count = 2;
	private int tag = 0;
	/**
	 * Shared by every delete dialog: the dialog's checkbox sets it, the OK button reads it, and
	 * OK-with-delete or cancel resets it to false so the next dialog starts from an unchecked
	 * state.
	 */
	private boolean checkboxflg = false;
	private String userId, subjectId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_questionssort);

		// Must run before initView, since the adapter created there reads list for its row count.
		setListDataInit();
		// Falls back to an empty string when no user id has been stored, and that empty value is
		// still sent with the request.
		userId = PreferenceUtil.getValue(QuestionsSortActivity.this,
				"SZXQWConfig", getText(R.string._userid).toString(), "");
		bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		initView();
	}

	/**
	 * Seeds exactly two empty rows labelled A and B, which is the minimum number of options that
	 * submit accepts.
	 */
	private void setListDataInit() {

		list = new ArrayList<AddVoteBean>();
		AddVoteBean addvoteA = new AddVoteBean();
		addvoteA.setOptions("A");
		addvoteA.setContext("");
		addvoteA.setImagePath("");
		list.add(addvoteA);

		AddVoteBean addvoteB = new AddVoteBean();
		addvoteB.setOptions("B");
		addvoteB.setContext("");
		addvoteB.setImagePath("");
		list.add(addvoteB);

	}

	private void initView() {
		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		// The footer holds the add and submit buttons and the limit field, so those views are
		// looked up in footView rather than in the activity layout.
		footView = getLayoutInflater()
				.inflate(R.layout.questionsfoot_second, null);

		button_xuanxiang = (Button) footView.findViewById(R.id.button_xuanxiang);
		button_submit = (Button) footView.findViewById(R.id.button_submit);
		count_edittext = (EditText) footView.findViewById(R.id.count_edittext);
		button_xuanxiang.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		question_editTextTitle = (EditText) findViewById(R.id.question_editTextTitle);
		question_listView = (ListView) findViewById(R.id.question_listView);
		question_listView.setDivider(null);
		// The footer is added before setAdapter; on older Android versions addFooterView throws if
		// an adapter is already set.
		question_listView.addFooterView(footView);
		adapter = new AddVoteListAdapter(QuestionsSortActivity.this);
		question_listView.setAdapter(adapter);
		// Recomputed after every change to the row count, so the list height follows the number of
		// rows.
		SysUtil.autoSetListViewHeight(question_listView);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.questionsradio_recommand_more:// 返回
			finish();
			break;

		case R.id.button_xuanxiang:// 选项
			// With 13 rows one more is added, making 14; at 14 only the toast is shown. Added rows
			// get an empty label, unlike the seeded A and B.
			if (count < 14) {
				AddVoteBean addvote = new AddVoteBean();
				addvote.setOptions("");
				addvote.setContext("");
				addvote.setImagePath("");
				list.add(addvote);
				count++;
			} else {
				Toast.makeText(QuestionsSortActivity.this, "最多支持14个选项",
						Toast.LENGTH_SHORT).show();
			}
			// Runs even when the cap was hit, which is harmless because the list is then
			// unchanged.
			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		case R.id.button_submit:// 提交

			// The title must be non-empty and at most 200 characters; for example, a 201-character
			// title is rejected here before any option is checked.
			if (question_editTextTitle.getText().toString().equals("")
					|| question_editTextTitle.getText().toString().length() > 200) {
				Toast.makeText(QuestionsSortActivity.this, "题干内容字数0-200字",
						Toast.LENGTH_SHORT).show();
				return;
			}

			// Every row is scanned, and a single empty option text blocks submission.
			boolean hasEmptyOption = false;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getContext().equals("")) {
					hasEmptyOption = true;
				}
			}

			if (hasEmptyOption) {
				Toast.makeText(QuestionsSortActivity.this, "请输入选项内容",
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				String limitNum = count_edittext.getText().toString();
				if (limitNum == null || limitNum.length() <= 0) {
					Toast.makeText(QuestionsSortActivity.this, "请输入选项数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (list == null || list.size() < 2) {
					Toast.makeText(QuestionsSortActivity.this, "选项最少为2个",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Accepts only digit strings starting with 1-9: "3" and "10" pass, while "0", "03"
				// and "-1" fail.
				boolean isResult = limitNum.matches("^[1-9]+\\d*$");
				if (!isResult) {
					Toast.makeText(QuestionsSortActivity.this, "请输入大于0的数",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// The limit may equal but not exceed the option count: with 3 rows, 3 passes and 4
				// is rejected.
				if(Integer.valueOf(limitNum) > list.size()){
					Toast.makeText(QuestionsSortActivity.this, "最多选择应少于选项数",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			final ProgressDialog pdialog = new ProgressDialog(
					QuestionsSortActivity.this);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setMessage("正在提交，请稍候……");
			pdialog.show();
			// Disabled until either callback runs, so a second tap cannot send a duplicate request
			// while this one is pending.
			button_submit.setClickable(false);

			AjaxParams params = new AjaxParams();
			try {
				JSONObject object = null;
				JSONArray subArray = new JSONArray();
				JSONObject sub = null;

				object = new JSONObject();

				object.put("title", question_editTextTitle.getText().toString());
				/* 文件流处理 */
				int szCount = list.size();
				String limitNum = count_edittext.getText().toString();
				object.put("limitNum", limitNum);
				// Each row becomes one object with itemName, imagePath and img, in list order.
				for (int i = 0; i < szCount; i++) {
					try {
						sub = new JSONObject();
						AddVoteBean tmp = list.get(i);

						String filename = tmp.getImagePath();
						String uploadBuffer = "";
						// Only an existing file is read; its bitmap is re-encoded as PNG and then
						// Base64 text, and imagePath becomes a name built from the index, e.g. the
						// third row gives "2image.png". If decoding yields null, img stays empty
						// but that name is still sent.
						if (filename != null && filename.length() > 0 && new File(filename).exists()) {
							Bitmap bt = BitmapFactory
									.decodeStream(new FileInputStream(tmp
											.getImagePath()));
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							if (bt != null) {
								// PNG is lossless, so the quality argument 90 has no effect on the
								// output.
								bt.compress(Bitmap.CompressFormat.PNG, 90, baos);
								byte[] buffer = baos.toByteArray();
								if (buffer != null) {
									uploadBuffer = Base64.encodeBytes(buffer);
								}
							}
							sub.put("itemName", tmp.getContext());
							sub.put("imagePath", i + "image.png");
							sub.put("img", uploadBuffer);
						} else {
							sub.put("itemName", tmp.getContext());
							sub.put("imagePath", "");
							sub.put("img", "");
						}

						subArray.put(sub);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}

				object.put("items", subArray);
				// The whole question travels as one JSON string under the key "jeason", next to
				// the method name, the user and the subject.
				params.put("jeason", object.toString());
				params.put("apiKey", "YOUR_API_KEY");
				params.put("method", "paixu");
				params.put("userId", userId);
				params.put("subjectId", subjectId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			FinalHttp fh = new FinalHttp();
			fh.post(Constants.DOMAIN + "api/createMyQuestion", params,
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

							QuestionsRadioResponse questionsRadioResponse = new QuestionsRadioResponse();

							questionsRadioResponse = JsonController
									.getInstance().getQuestionsRadioResponse(t);

							// Both outcomes end the pending state: the spinner is dismissed and
							// the submit button works again.
							if (pdialog != null && pdialog.isShowing()) {
								pdialog.dismiss();
							}

							button_submit.setClickable(true);

							// Code "1" shows the server's message and closes the screen; any other
							// code shows the message and keeps the form for another try. A null
							// parse result only ends the pending state.
							if (questionsRadioResponse != null && questionsRadioResponse.getCode().equals("1")) {
								showShortToast(questionsRadioResponse
										.getErrorInfo());
								finish();
							} else if (questionsRadioResponse != null) {
								showShortToast(questionsRadioResponse
										.getErrorInfo());
							}

						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);

							if (pdialog != null && pdialog.isShowing()) {
								pdialog.dismiss();
							}
							button_submit.setClickable(true);
							// Network failures show a fixed string resource instead of strMsg.
							showShortToast(R.string.info001);
						}
					});

			break;
		default:
			break;
		}
	}



	/**
	 * Binds the activity's list directly, so it shares list, count, checkboxflg and adapter with
	 * the outer class rather than keeping its own copy.
	 */
	class AddVoteListAdapter extends BaseAdapter {

		public LayoutInflater flater;
		/**
		 * -1 means no row should take focus; getView requests focus only for the row whose
		 * position equals this value.
		 */
		private Integer index = -1;

		public AddVoteListAdapter(Context context) {
			flater = LayoutInflater.from(context);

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
		 * Removes the row and decrements count so the 14-row cap in onClick stays in step with the
		 * list size.
		 */
		public void deleteItem(int position) {
			list.remove(position);
			// keep the option counter in step with the list size
			count--;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {

			VoteHolder holder;

			if (convertView == null) {
				holder = new VoteHolder();

				convertView = flater.inflate(R.layout.addmatrixquestionlistinfo,
						null);
				holder.question_editText = (EditText) convertView
						.findViewById(R.id.question_editText);

				holder.question_button = (Button)convertView.findViewById(R.id.question_button);


				// The EditText's tag stores the row position the view currently shows; it is
				// refreshed on reuse below so the watcher writes into the right list entry.
				holder.question_editText.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();

				holder.question_editText.setTag(position);
			}

			// The watcher reads the position from the tag when the text changes, and the setText
			// below triggers it once, writing the same text back into the list.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));
			String context = list.get(position).context;
			if (context != null && !"".equals(context)) {
				holder.question_editText.setText(context.toString());
			} else {
				holder.question_editText.setText("");
			}

			// Recycled rows may still hold focus; clearing it lets only the index row regain
			// focus.
			holder.question_editText.clearFocus();

			if (null != index && index != -1) {
				if (index == position) {
					holder.question_editText.requestFocus();
				}
			}
			
			
			holder.question_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(QuestionsSortActivity.this,
							R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					final CheckBox checkBox = (CheckBox) dialog
							.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog
							.findViewById(R.id.title);
					title.setText("删除");

					checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							checkboxflg = isChecked;
						}
					});

					Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							// A checked box deletes the whole row; an unchecked box keeps the row
							// and only clears its image path, which makes submit send it without
							// an image.
							if (checkboxflg) {
								checkboxflg = false;			
								deleteItem(position);
							} else {
								list.get(position).setImagePath("");
								adapter.notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});

					Button cel_btn = (Button) dialog.findViewById(R.id.cel_btn);
					cel_btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancel resets the shared flag even though nothing changed, because a
							// tick left over from this dialog would otherwise turn the next OK
							// into a delete.
							checkboxflg = false;
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			
			return convertView;
		}

		class VoteHolder {

			public EditText question_editText;

			public Button question_button;

		}

		/**
		 * Copies each edit of a row's text into the matching list entry, which is what the
		 * empty-option check in onClick reads.
		 */
		class MyTextWatcher implements TextWatcher {

			private VoteHolder mHolder;

			public MyTextWatcher(VoteHolder holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both branches store the text, with empty input stored as "", which the submit
				// check treats as a missing option.
				if (null != s && !"".equals(s.toString())) {
					int position = (Integer) mHolder.question_editText.getTag();
					list.get(position).setContext(s.toString());
				} else {
					int position = (Integer) mHolder.question_editText.getTag();
					list.get(position).setContext("");
				}
			}
		}

	}

}
