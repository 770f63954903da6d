/*
 * Loads an existing matrix question from the server, lets the user edit its title plus two option
 * lists (rows in list_heng, columns in list_zong), and posts the edited question back. onCreate
 * reads the user id from preferences and the subject and question ids from the intent, starts the
 * preEditQuestion request, then builds the views. The load callback fills both lists and refreshes
 * the two adapters. Those adapters read the lists directly, and their text watchers write edits
 * back into the same beans. The submit button validates both lists, encodes any local images as
 * Base64 PNG and posts everything as one JSON string to editQuestion.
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

import com.lordanix.entity.JuzhenColItems;
import com.lordanix.entity.JuzhenEntity;
import com.lordanix.entity.JuzhenRowItems;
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

public class QuestionsMatrixEditActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extras, read only in onCreate; null when the activity was started without extras,
	 * which the checks below allow for.
	 */
	private Bundle bundle;
	private LinearLayout questionsradio_recommand_more;
	/**
	 * Read from the "SZXQWConfig" preferences under a key taken from a string resource, with ""
	 * when nothing is stored; sent with both requests.
	 */
	private String userId;
	/**
	 * Stays null if the intent lacks the key, and is then passed as-is into both requests.
	 */
	private String subjectId;
	private String questionId;
	/**
	 * Footer views: the row footer holds only the add-row button, while the column footer holds
	 * both the add-column button and the submit button, so submit appears below the column list.
	 */
	private View footView_heng;
	private View footView_zong;
	private SelectPicPopupWindow menuWindow;
	private final static int CAMERA = 0;
	private final static int TAKE_PICTURE = 1;
	private Button button_xuanxiang_heng;
	private Button button_xuanxiang_zong;
	private Button button_submit;
	private ListView question_heng_listView;
	private ListView question_zong_listView;
	private EditText question_editTextTitle;
	private AddVoteListAdapterHeng adapter_heng;
	private AddVoteListAdapterZong adapter_zong;
	/**
	 * Backing data for the two adapters. Each bean's context is the option text and imagePath is a
	 * picture path; options is always set to "".
	 */
	private List<AddVoteBean> list_heng = new ArrayList<AddVoteBean>();
	private List<AddVoteBean> list_zong = new ArrayList<AddVoteBean>();
	/**
	 * Kept equal to the list size: set on load, raised by the add buttons and lowered by
	 * deleteItem, and checked against the cap of 14.
	 */
	private int count_heng = 0;
	private int count_zong = 0;
	private int tag = 0;
	/**
	 * Set by the checkbox in whichever delete dialog is open; true means the OK button removes the
	 * whole row instead of only its image.
	 */
	private boolean checkboxflg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsmatrix);
		userId = PreferenceUtil
				.getValue(QuestionsMatrixEditActivity.this, "SZXQWConfig",
						getText(R.string._userid).toString(), "");
		// getExtras() returns null when the intent carries no extras, hence the null checks before
		// each key lookup.
		bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		if (bundle != null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		if (bundle != null && bundle.containsKey("questionId")) {
			questionId = bundle.getString("questionId");
		}
		// The load request only starts here; its callback fills the lists and refreshes
		// adapter_heng and adapter_zong, which initView creates on the very next line.
		setListDataInit();
		initView();
	}

	private void initView() {
		questionsradio_recommand_more = (LinearLayout) this
				.findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		footView_heng = this.getLayoutInflater().inflate(
				R.layout.questionsfoot_third, null);
		button_xuanxiang_heng = (Button) footView_heng
				.findViewById(R.id.button_xuanxiang_heng);
		button_xuanxiang_heng.setOnClickListener(this);
		footView_zong = this.getLayoutInflater().inflate(
				R.layout.questionsfoot_first, null);
		button_xuanxiang_zong = (Button) footView_zong
				.findViewById(R.id.button_xuanxiang);
		button_submit = (Button) footView_zong.findViewById(R.id.button_submit);
		button_xuanxiang_zong.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		question_editTextTitle = (EditText) this
				.findViewById(R.id.question_editTextTitle);
		question_heng_listView = (ListView) this
				.findViewById(R.id.question_heng_listView);
		// Each footer is added before setAdapter, since older Android versions throw if
		// addFooterView comes after setAdapter.
		question_heng_listView.setDivider(null);
		question_heng_listView.addFooterView(footView_heng);
		adapter_heng = new AddVoteListAdapterHeng(
				QuestionsMatrixEditActivity.this);
		question_heng_listView.setAdapter(adapter_heng);
		// Called again after every change to a list's contents, here with an empty list and later
		// after loads, adds and deletes.
		SysUtil.autoSetListViewHeight(question_heng_listView);
		question_zong_listView = (ListView) this
				.findViewById(R.id.question_zong_listView);
		question_zong_listView.setDivider(null);
		question_zong_listView.addFooterView(footView_zong);
		adapter_zong = new AddVoteListAdapterZong(
				QuestionsMatrixEditActivity.this);
		question_zong_listView.setAdapter(adapter_zong);
		SysUtil.autoSetListViewHeight(question_zong_listView);
	}

	private void setListDataInit() {
		// The spinner stays up until either onSuccess or onFailure dismisses it.
		final ProgressDialog pdialog = new ProgressDialog(
				QuestionsMatrixEditActivity.this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();
		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("subjectId", subjectId);
		params.put("questionId", questionId);
		FinalHttp finalhttp = new FinalHttp();
		finalhttp.post(Constants.DOMAIN + "api/preEditQuestion", params,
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
						// A null parse result leaves the screen empty without a toast. A code of
						// "1" fills the form, and any other code shows the server's errorInfo.
						JuzhenEntity questionInfo = JsonController.getInstance()
								.getJuzhenEntity(t);
						if (questionInfo != null) {
							if (questionInfo.getCode().equals("1")) {
								if (questionInfo.getTitle() != null
										&& questionInfo.getTitle().length() > 0) {
									question_editTextTitle
											.setText(questionInfo.getTitle());
								}
								// Rows are appended to list_heng, which is still empty at this
								// point, and count_heng takes the server's count. For example, 3
								// rows from the server set count_heng to 3, so the user can add 11
								// more before the cap of 14.
								if (questionInfo.getRowItems() != null
										&& questionInfo.getRowItems().size() > 0) {
									count_heng = questionInfo.getRowItems()
											.size();
									for (int i = 0; i < questionInfo
											.getRowItems().size(); i++) {
										JuzhenRowItems questionOption = (JuzhenRowItems) questionInfo
												.getRowItems().get(i);
										AddVoteBean bean = new AddVoteBean();
										bean.setOptions("");
										bean.setContext(questionOption
												.getItemName());
										// The server's img value is stored as the bean's
										// imagePath. At submit it is encoded only if it names an
										// existing local file; otherwise the item is sent with
										// empty imagePath and img.
										bean.setImagePath(questionOption
												.getImg());
										list_heng.add(bean);
									}
									adapter_heng.notifyDataSetChanged();
									SysUtil.autoSetListViewHeight(question_heng_listView);
								}
								if (questionInfo.getColItems() != null
										&& questionInfo.getColItems().size() > 0) {
									// Same mapping for the columns, into list_zong and count_zong.
									count_zong = questionInfo.getColItems()
											.size();
									for (int i = 0; i < questionInfo
											.getColItems().size(); i++) {
										JuzhenColItems questionOption = (JuzhenColItems) questionInfo
												.getColItems().get(i);
										AddVoteBean bean = new AddVoteBean();
										bean.setOptions("");
										bean.setContext(questionOption
												.getItemName());
										bean.setImagePath(questionOption
												.getImg());

										list_zong.add(bean);
									}
									adapter_zong.notifyDataSetChanged();
									SysUtil.autoSetListViewHeight(question_zong_listView);
								}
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
						showShortToast(R.string.info001);
					}
				});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back area simply closes the screen without saving.
		case R.id.questionsradio_recommand_more:
			finish();
			break;
		case R.id.button_xuanxiang_heng:
			// The cap is checked against count_heng, which is raised here, set on load and
			// lowered by deleteItem.
			if (count_heng < 14) {
				AddVoteBean bean = new AddVoteBean();
				bean.setOptions("");
				bean.setContext("");
				bean.setImagePath("");
				list_heng.add(bean);
				count_heng++;
			} else {
				Toast.makeText(this, "最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			// The adapter is refreshed and the height recomputed in both branches, including when
			// the cap blocked the add.
			adapter_heng.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_heng_listView);
			break;
		case R.id.button_xuanxiang:
			// Same cap for columns. With count_zong at 13 one more is added; at 14 only the limit
			// toast appears.
			if (count_zong < 14) {
				AddVoteBean bean = new AddVoteBean();
				bean.setOptions("");
				bean.setContext("");
				bean.setImagePath("");
				list_zong.add(bean);
				count_zong++;
			} else {
				Toast.makeText(this, "最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			adapter_zong.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_zong_listView);
			break;
		case R.id.button_submit:
			// The title must be non-empty and at most 200 characters, so 200 passes and 201 is
			// rejected.
			if (question_editTextTitle.getText().toString().equals("")
					|| question_editTextTitle.getText().toString().length() > 200) {
				Toast.makeText(this, "题干内容字数0-200字", Toast.LENGTH_SHORT)
						.show();
			} else {
				// A single blank option in either list blocks submit. Empty lists pass this check
				// and are caught next by the two-item minimum.
				boolean isHeng = false;
				for (int i = 0; i < list_heng.size(); i++) {
					if (list_heng.get(i).getContext().equals("")) {
						isHeng = true;
					}
				}
				boolean isZong = false;
				for (int i = 0; i < list_zong.size(); i++) {
					if (list_zong.get(i).getContext().equals("")) {
						isZong = true;
					}
				}
				if (isHeng || isZong) {
					Toast.makeText(this, "请输入选项内容", Toast.LENGTH_SHORT).show();
				} else {
					// Both lists need at least two items; for example 3 rows with 1 column is
					// rejected.
					if (list_heng == null || list_heng.size() < 2
							|| list_zong == null || list_zong.size() < 2) {
						Toast.makeText(this, "选项最少为2个", Toast.LENGTH_SHORT)
								.show();
					} else {
						final ProgressDialog pdialog = new ProgressDialog(
								QuestionsMatrixEditActivity.this);
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置风格为圆形进度条
						pdialog.setMessage("正在提交，请稍候……");
						pdialog.show();
						// Submit stays disabled while the request is in flight and is re-enabled
						// in both onSuccess and onFailure, which blocks a second submission of the
						// same edit.
						button_submit.setClickable(false);
						AjaxParams params = new AjaxParams();
						// If a JSONException is thrown, it is printed and the request below still
						// goes out with only the params put before the failure.
						try {
							JSONObject object = new JSONObject();
							JSONArray array_heng = new JSONArray();
							JSONArray array_zong = new JSONArray();
							object.put("title", question_editTextTitle
									.getText().toString());
							for (int i = 0; i < list_heng.size(); i++) {
								try {
									JSONObject item = new JSONObject();
									AddVoteBean bean = list_heng.get(i);
									// An image is sent only for a non-empty path to an existing
									// file. The bitmap is decoded and re-encoded as PNG, where the
									// quality argument 90 has no effect because PNG is lossless,
									// and the bytes are Base64-encoded.
									if (bean.getImagePath() != null
											&& bean.getImagePath().length() > 0
											&& new File(bean.getImagePath()).exists()) {
										Bitmap bit = BitmapFactory
												.decodeStream(new FileInputStream(
														bean.getImagePath()));
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										String imgBase64 = "";
										// If the file can't be decoded, bit is null and img goes
										// out as "" while imagePath still gets the generated name.
										if (bit != null) {
											bit.compress(Bitmap.CompressFormat.PNG,
													90, baos);
											byte[] imageBytes = baos
													.toByteArray();
											if (imageBytes != null) {
												imgBase64 = Base64
														.encodeBytes(imageBytes);
											}
										}
										item.put("itemName", bean.getContext());
										// The uploaded name comes from the item's index, so the
										// third row is sent as "2image.png".
										item.put("imagePath", i + "image.png");
										item.put("img", imgBase64);
									} else {
										item.put("itemName", bean.getContext());
										item.put("imagePath", "");
										item.put("img", "");
									}
									array_heng.put(item);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							// Column items are built in the same way as the rows, into array_zong,
							// with names again numbered from 0.
							for (int i = 0; i < list_zong.size(); i++) {
								try {
									JSONObject item = new JSONObject();
									AddVoteBean bean = list_zong.get(i);
									if (bean.getImagePath() != null
											&& bean.getImagePath().length() > 0
											&& new File(bean.getImagePath()).exists()) {
										Bitmap bit = BitmapFactory
												.decodeStream(new FileInputStream(
														bean.getImagePath()));
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										String imgBase64 = "";
										if (bit != null) {
											bit.compress(Bitmap.CompressFormat.PNG,
													90, baos);
											byte[] imageBytes = baos
													.toByteArray();
											if (imageBytes != null) {
												imgBase64 = Base64
														.encodeBytes(imageBytes);
											}
										}
										item.put("itemName", bean.getContext());
										item.put("imagePath", i + "image.png");
										item.put("img", imgBase64);
									} else {
										item.put("itemName", bean.getContext());
										item.put("imagePath", "");
										item.put("img", "");
									}
									array_zong.put(item);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							// The payload has the shape {"title", "rowItems":[{itemName,
							// imagePath, img}], "colItems":[...]} and is sent as a string under
							// the "jeason" parameter together with method "juzhen".
							object.put("rowItems", array_heng);
							object.put("colItems", array_zong);
							params.put("jeason", object.toString());
							params.put("apiKey",
									"YOUR_API_KEY");
							params.put("method", "juzhen");
							params.put("userId", userId);
							params.put("subjectId", subjectId);
							params.put("questionId", questionId);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						FinalHttp finalhttp = new FinalHttp();
						finalhttp
								.post(Constants.DOMAIN + "api/editQuestion",
										params,
										new AjaxCallBack<String>() {

											@Override
											public void onStart() {
												super.onStart();
											}

											@Override
											public void onLoading(long count,
													long current) {
												super.onLoading(count, current);
											}

											@Override
											public void onSuccess(String t) {
												super.onSuccess(t);
												// The response is parsed before the dialog is
												// dismissed. Code "1" shows the server message and
												// closes the screen, any other code only shows the
												// message, and a null parse leaves the form open
												// with no toast.
												QuestionsRadioResponse questionsRadioResponse = JsonController
														.getInstance()
														.getQuestionsRadioResponse(
																t);
												if (pdialog != null
														&& pdialog.isShowing()) {
													pdialog.dismiss();
												}
												button_submit
														.setClickable(true);
												if (questionsRadioResponse != null && questionsRadioResponse
														.getCode().equals("1")) {
													showShortToast(questionsRadioResponse
															.getErrorInfo());
													finish();
												} else if (questionsRadioResponse != null) {
													showShortToast(questionsRadioResponse
															.getErrorInfo());
												}
											}

											@Override
											public void onFailure(Throwable t,
													int errorNo, String strMsg) {
												// On a network failure a generic message from string
												// resources is shown and the form stays as it was,
												// so the user can submit again.
												super.onFailure(t, errorNo,
														strMsg);
												if (pdialog != null
														&& pdialog.isShowing()) {
													pdialog.dismiss();
												}
												button_submit.setClickable(true);
												showShortToast(R.string.info001);
											}
										});
					}
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Adapter over the activity's list_heng with no copy of its own, so any change to that list
	 * must be followed by notifyDataSetChanged on this adapter.
	 */
	class AddVoteListAdapterHeng extends BaseAdapter {
		/**
		 * When not -1, getView requests focus for the row at this position.
		 */
		private Integer index = -1;
		public LayoutInflater flater;

		public AddVoteListAdapterHeng(Context context) {
			flater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list_heng.size();
		}

		public Object getItem(int position) {
			return list_heng.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removing a row also lowers count_heng, which reopens the cap. For example, deleting one
		 * of 14 rows leaves 13, so the add button works again.
		 */
		public void deleteItem(int position) {
			list_heng.remove(position);
			count_heng--;
			this.notifyDataSetChanged();

		}

		/**
		 * Views are recycled through VoteHolderHeng. The EditText's tag always holds the position
		 * currently bound, because the watchers look up their bean through that tag.
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			VoteHolderHeng holder;
			if (view == null) {
				holder = new VoteHolderHeng();

				view = flater.inflate(R.layout.addmatrixquestionlistinfo, null);
				holder.question_editText = (EditText) view
						.findViewById(R.id.question_editText);
				holder.question_button = (Button) view
						.findViewById(R.id.question_button);
				// The tag is set in both branches so that a recycled view's EditText points at its
				// new position rather than the one it was first inflated for.
				holder.question_editText.setTag(position);
				view.setTag(holder);
			} else {
				holder = (VoteHolderHeng) view.getTag();
				holder.question_editText.setTag(position);
			}

			// Every watcher attached to this EditText reads its position from the same tag, so
			// after recycling they all write into the bean for the row now shown.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));

			// Reads the bean's context field directly. The setText below fires the watchers, which
			// write the same text back into that bean.
			String value = list_heng.get(position).context;
			if (value != null && !"".equals(value)) {
				holder.question_editText.setText(value.toString());
			} else {
				holder.question_editText.setText("");
			}
			holder.question_editText.clearFocus();
			if (index != -1 && index == position) {
				holder.question_editText.requestFocus();
			}
			// The delete button opens a dialog whose checkbox decides between removing the row and
			// clearing only its image; position is the value captured when this view was last
			// bound.
			holder.question_button
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(
									QuestionsMatrixEditActivity.this,
									R.style.theme_dialog);
							dialog.setContentView(R.layout.alldialog);
							checkboxflg = false;
							CheckBox clearVotePop_btn = (CheckBox) dialog
									.findViewById(R.id.checkBox1);
							TextView title = (TextView) dialog
									.findViewById(R.id.title);
							title.setText("删除");
							clearVotePop_btn
									.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											checkboxflg = isChecked;
										}
									});
							Button ok_btn = (Button) dialog
									.findViewById(R.id.ok_btn);
							ok_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// checkboxflg is one field shared by both lists and every
									// delete dialog, so each dialog clears it when it opens.
									// Checked means remove the whole row. Unchecked means keep
									// the row and only drop its image.
									if (checkboxflg) {
										checkboxflg = false;
										// deleteItem also refreshes this adapter, so the remaining
										// rows are rebound with shifted positions and tags.
										deleteItem(position);
									} else {
										list_heng.get(position)
												.setImagePath("");
										AddVoteListAdapterHeng.this
												.notifyDataSetChanged();
									}
									dialog.dismiss();
								}
							});
							Button cel_btn = (Button) dialog
									.findViewById(R.id.cel_btn);
							cel_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					});
			return view;
		}

		/**
		 * Holds the two child views of one row so a recycled view can skip the findViewById calls.
		 */
		class VoteHolderHeng {
			public EditText question_editText;
			public Button question_button;
		}

		/**
		 * Copies every edit of a row's text into the matching bean in list_heng, with empty text
		 * stored as "" so the blank-option check at submit catches it.
		 */
		class MyTextWatcher implements TextWatcher {
			private VoteHolderHeng mHolder;

			public MyTextWatcher(VoteHolderHeng holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s.toString())) {
					// The position comes from the EditText's tag at the moment of the edit, not
					// when the watcher was created.
					int position = (Integer) mHolder.question_editText.getTag();
					list_heng.get(position).setContext(s.toString());
				} else {
					int position = (Integer) mHolder.question_editText.getTag();
					list_heng.get(position).setContext("");
				}
			}
		}

	}

	/**
	 * Mirror of the row adapter over list_zong and count_zong; the two share only the activity's
	 * checkboxflg field.
	 */
	class AddVoteListAdapterZong extends BaseAdapter {
		private Integer index = -1;
		public LayoutInflater flater;

		public AddVoteListAdapterZong(Context context) {
			flater = LayoutInflater.from(context);
		}

		public int getCount() {
			return list_zong.size();
		}

		public Object getItem(int position) {
			return list_zong.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removing a column lowers count_zong in the same way, so the add-column button's cap of
		 * 14 frees up again.
		 */
		public void deleteItem(int position) {
			list_zong.remove(position);
			count_zong--;
			this.notifyDataSetChanged();

		}

		/**
		 * Same recycling scheme as the row adapter: the EditText tag tracks the bound position for
		 * the watchers.
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			VoteHolderZong holder;
			if (view == null) {
				holder = new VoteHolderZong();

				view = flater.inflate(R.layout.addmatrixquestionlistinfo, null);
				holder.question_editText = (EditText) view
						.findViewById(R.id.question_editText);
				holder.question_button = (Button) view
						.findViewById(R.id.question_button);
				holder.question_editText.setTag(position);
				view.setTag(holder);
			} else {
				holder = (VoteHolderZong) view.getTag();
				holder.question_editText.setTag(position);
			}

			// As with rows, all watchers on a recycled EditText resolve the same tag and therefore
			// write to the same column bean.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));

			String value = list_zong.get(position).context;
			if (value != null && !"".equals(value)) {
				holder.question_editText.setText(value.toString());
			} else {
				holder.question_editText.setText("");
			}
			holder.question_editText.clearFocus();
			if (index != -1 && index == position) {
				holder.question_editText.requestFocus();
			}
			// The column delete dialog behaves like the row one but acts on list_zong and
			// AddVoteListAdapterZong.
			holder.question_button
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							final Dialog dialog = new Dialog(
									QuestionsMatrixEditActivity.this,
									R.style.theme_dialog);
							dialog.setContentView(R.layout.alldialog);
							checkboxflg = false;
							CheckBox clearVotePop_btn = (CheckBox) dialog
									.findViewById(R.id.checkBox1);
							TextView title = (TextView) dialog
									.findViewById(R.id.title);
							title.setText("删除");
							clearVotePop_btn
									.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											checkboxflg = isChecked;
										}
									});
							Button ok_btn = (Button) dialog
									.findViewById(R.id.ok_btn);
							ok_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The flag is cleared after a delete, and the next dialog also
									// clears it when it opens, so one dialog's choice can't carry
									// over to another.
									if (checkboxflg) {
										checkboxflg = false;
										deleteItem(position);
									} else {
										// Keeping the column only clears its imagePath, so at
										// submit that column is sent with empty imagePath and img.
										list_zong.get(position).setImagePath("");
										AddVoteListAdapterZong.this
												.notifyDataSetChanged();
									}
									dialog.dismiss();
								}
							});
							Button cel_btn = (Button) dialog
									.findViewById(R.id.cel_btn);
							cel_btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							dialog.show();
						}
					});
			return view;
		}

		class VoteHolderZong {
			public EditText question_editText;
			public Button question_button;
		}

		/**
		 * Writes column text edits into list_zong, storing "" for empty text so the submit check
		 * rejects blank columns.
		 */
		class MyTextWatcher implements TextWatcher {
			private VoteHolderZong mHolder;

			public MyTextWatcher(VoteHolderZong holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s.toString())) {
					// The position is looked up through the tag at edit time, so it matches the
					// column the recycled view currently shows.
					int position = (Integer) mHolder.question_editText.getTag();
					list_zong.get(position).setContext(s.toString());
				} else {

					int position = (Integer) mHolder.question_editText.getTag();
					list_zong.get(position).setContext("");
				}
			}
		}

	}
}
