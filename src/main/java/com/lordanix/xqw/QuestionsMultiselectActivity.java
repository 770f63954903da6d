/*
 * Screen for composing a multiple-choice question: a title, a list of option rows (starting from
 * two) each with text and an optional picture, and a maximum number of choices, posted as one JSON
 * string to the createMyQuestion endpoint. Option data lives in the shared list of AddVoteBean
 * rows. The adapter's text watchers write typed text into that list, the picture button stores its
 * row index in tag, and onActivityResult saves a scaled image and records its path on that row. On
 * submit, onClick validates the fields, Base64-encodes each row's image into the JSON and posts it
 * with FinalHttp, closing the screen only when the server returns code 1.
 */
package com.lordanix.xqw;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.lordanix.xqw.utils.ImageTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.lordanix.xqw.view.SelectPicPopupWindow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsMultiselectActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Divisor applied to both width and height when shrinking a picture, so a 4000x3000 photo
	 * becomes 800x600.
	 */
	private static final int SCALE = 5;
	/**
	 * Request code for a camera capture; TAKE_PICTURE (1) is the request code for a gallery pick,
	 * and onActivityResult switches on these two values.
	 */
	private static final int CAMERA = 0;
	// 拍照或选择照经得到的值
	private static final int TAKE_PICTURE = 1;

	private ListView question_listView;
	/**
	 * Rows backing the adapter, one per option; validation, submission and the adapter all read
	 * this same list.
	 */
	private List<AddVoteBean> list;
	private AddVoteListAdapter adapter;
	private Button button_xuanxiang;
	private Button button_submit;
	private String subjectId;

	/**
	 * Number of rows added so far, starting at 2 for the two rows built in setListDataInit; the
	 * add button stops at 14. Deleting a row does not lower it.
	 */
	private int count = 2;
	private EditText question_editTextTitle;
	private View footView;
	private EditText count_edittext;// 最多选择
	private String userId;
	private Bundle bundle;
	private LinearLayout questionsradio_recommand_more;

	// 图片选择
	private int tag = 0;
	/**
	 * Holds the delete-dialog checkbox state; it is reset to false whenever the dialog opens and
	 * after a row is deleted, so a previous choice does not carry over.
	 */
	private boolean checkboxflg = false;
	private SelectPicPopupWindow menuWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsmultiselect);
		// The list must exist before initView builds the adapter, whose getCount reads it.
		setListDataInit();
		// Falls back to an empty string when no user id has been stored.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(
				R.string._userid).toString(), "");
		// subjectId stays null when the launching intent carries no such extra, and is then passed
		// as is to the request.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("subjectId")) {
				subjectId = bundle.getString("subjectId");
			}
		}
		initView();
	}

	/**
	 * Seeds the form with two empty rows labelled A and B; every field is set to an empty string,
	 * which getView and submission compare against with equals, so none is left null.
	 */
	private void setListDataInit() {
		list = new ArrayList<AddVoteBean>();
		AddVoteBean bean = new AddVoteBean();
		bean.setOptions("A");
		bean.setContext("");
		bean.setImagePath("");
		list.add(bean);
		AddVoteBean bean2 = new AddVoteBean();
		bean2.setOptions("B");
		bean2.setContext("");
		bean2.setImagePath("");
		list.add(bean2);
	}

	private void initView() {
		questionsradio_recommand_more = (LinearLayout) this
				.findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		// The footer holds the add-option button, the submit button and the max-choice field; it
		// is added as a list footer so it scrolls below the last row.
		footView = getLayoutInflater().inflate(R.layout.questionsfoot_second,
				null);
		button_xuanxiang = (Button) footView.findViewById(R.id.button_xuanxiang);

		button_submit = ((Button) footView.findViewById(R.id.button_submit));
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

		createFile();
	}

	/**
	 * Creates the two working folders on external storage: addvote, from which onActivityResult
	 * reads the camera picture, and addcompression, where it writes scaled copies. Without mounted
	 * storage it only shows a toast asking for an SD card.
	 */
	private void createFile() {
		if (sdFile()) {
			File destDir = new File(Environment.getExternalStorageDirectory()
					+ "/xqw/addvote");
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			File destDir2 = new File(Environment.getExternalStorageDirectory()
					+ "/xqw/addcompression");
			if (!destDir2.exists()) {
				destDir2.mkdirs();
			}
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}

	// 判断sd卡是否存在
	private boolean sdFile() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.questionsradio_recommand_more:
			this.finish();
			break;
		case R.id.button_xuanxiang:
			// New rows get an empty option letter, unlike the seeded A and B. Past the cap a toast
			// says at most 14 options are supported, but the list is still refreshed.
			if (count < 14) {
				AddVoteBean addVoteBean = new AddVoteBean();
				addVoteBean.setOptions("");
				addVoteBean.setContext("");
				addVoteBean.setImagePath("");
				list.add(addVoteBean);
				count++;
			} else {
				Toast.makeText(QuestionsMultiselectActivity.this,
						"最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		case R.id.button_submit:
			ProgressDialog pdialog;
			// Validation runs in order: title, every option's text, the max-choice field, at least
			// two rows, then the max-choice number. Each failure shows a toast and breaks out
			// without sending.
			if (!question_editTextTitle.getText().toString().equals("")) {
				boolean isEmpty = false;
				for (int i = 0; i < list.size(); i++) {
					// A single row with empty text is enough to block submission.
					if (list.get(i).getContext().equals("")) {
						isEmpty = true;
					}
				}
				if (isEmpty) {
					Toast.makeText(QuestionsMultiselectActivity.this,
							"请输入选项内容", Toast.LENGTH_SHORT).show();
					break;
				} else {
					String count_edittextStr = count_edittext.getText()
							.toString();
					if (count_edittextStr != null
							&& count_edittextStr.length() > 0) {
						if (list != null && list.size() >= 2) {
							// Accepts only digits with no leading zero, so 0, 05 and negative
							// values fall to the else branch below.
							if (count_edittextStr.matches("^[1-9]+\\d*$")) {
								// Comparing digit counts first rejects a value too long to parse
								// into an Integer before Integer.valueOf runs. With 3 rows, 12 is
								// rejected by length, 4 by value, and 1 to 3 pass, so the accepted
								// range is 1 to the row count.
								if (count_edittextStr.length() > String.valueOf(
										list.size()).length()
										|| Integer.valueOf(count_edittextStr) > list
												.size()) {
									Toast.makeText(
											QuestionsMultiselectActivity.this,
											"最多选择应少于选项数", Toast.LENGTH_SHORT)
											.show();
									break;
								}
								pdialog = new ProgressDialog(
										QuestionsMultiselectActivity.this);
								pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								pdialog.setMessage("正在提交，请稍候……");
								pdialog.show();
								// Stays disabled until one of the callbacks runs, so a second tap
								// cannot send the question twice.
								button_submit.setClickable(false);
								// 调接口
								AjaxParams params = new AjaxParams();
								JSONObject jsonObject;
								try {
									JSONArray jsarry = new JSONArray();
									jsonObject = new JSONObject();
									jsonObject.put("title",
											question_editTextTitle.getText()
													.toString());
									// limitNum is sent as the validated string, not as a number.
									jsonObject.put("limitNum",
											count_edittextStr);
									// Builds one item per row. A row with an existing image file
									// gets its picture re-encoded as PNG, put into img as Base64
									// text, and given a name from its index, e.g. row 2 gives
									// 2image.png. Other rows send empty imagePath and img.
									for (int i = 0; i < list.size(); i++) {
										try {
											JSONObject jss = new JSONObject();
											AddVoteBean addVoteBean = list
													.get(i);
											String fileStr = addVoteBean
													.getImagePath();
											String imageBase64 = "";
											if (fileStr != null
													&& fileStr.length() > 0
													&& new File(fileStr).exists()) {
												Bitmap bitmap = BitmapFactory
														.decodeStream(new FileInputStream(
																addVoteBean
																		.getImagePath()));
												ByteArrayOutputStream baos = new ByteArrayOutputStream();
												// If the file does not decode, img stays empty but
												// imagePath still names the row's image.
												if (bitmap != null) {
													bitmap.compress(
															Bitmap.CompressFormat.PNG,
															90, baos);
													byte[] ba = baos
															.toByteArray();
													if (ba != null) {
														imageBase64 = Base64
																.encodeBytes(ba);
													}
												}
												jss.put("itemName",
														addVoteBean
																.getContext());
												jss.put("imagePath", i
														+ "image.png");
												jss.put("img", imageBase64);
											} else {
												jss.put("itemName",
														addVoteBean
																.getContext());
												jss.put("imagePath", "");
												jss.put("img", "");
											}
											jsarry.put(jss);
										} catch (FileNotFoundException e) {
											e.printStackTrace();
										}
									}
									jsonObject.put("items", jsarry);
									// The whole question travels as one string under the key
									// jeason, alongside method duoxuan and the user and subject
									// ids.
									params.put("jeason", jsonObject.toString());
									params.put("apiKey",
											"YOUR_API_KEY");
									params.put("method", "duoxuan");
									params.put("userId", userId);
									params.put("subjectId", subjectId);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								FinalHttp fh = new FinalHttp();
								fh.post(Constants.DOMAIN + "api/createMyQuestion",
										params, new AjaxCallBack<String>() {
											@Override
											public void onStart() {
												super.onStart();
											}

											@Override
											public void onLoading(long count,
													long current) {
												super.onLoading(count, current);
											}

											// Both callbacks dismiss the spinner and re-enable
											// submit first. Code 1 shows the server message and
											// closes the screen. Any other code shows the message
											// and leaves the form open for another try. A response
											// that does not parse shows nothing.
											@Override
											public void onSuccess(String t) {
												super.onSuccess(t);
												QuestionsRadioResponse questionsRadioResponse = JsonController
														.getInstance()
														.getQuestionsRadioResponse(
																t);
												if (pdialog != null
														&& pdialog
																.isShowing()) {
													pdialog.dismiss();
												}
												button_submit
														.setClickable(true);
												if (questionsRadioResponse != null && questionsRadioResponse
														.getCode().equals("1")) {
													showShortToast(questionsRadioResponse
															.getErrorInfo());
													QuestionsMultiselectActivity.this
															.finish();
												} else if (questionsRadioResponse != null) {
													showShortToast(questionsRadioResponse
															.getErrorInfo());
												}
											}

											// Network or HTTP failures show a fixed string
											// resource instead of a server message.
											@Override
											public void onFailure(Throwable t,
													int errorNo, String strMsg) {
												super.onFailure(t, errorNo,
														strMsg);
												if (pdialog != null
														&& pdialog
																.isShowing()) {
													pdialog.dismiss();
												}
												button_submit
														.setClickable(true);
												showShortToast(R.string.info001);

											}
										});
							} else {
								Toast.makeText(QuestionsMultiselectActivity.this,
										"请输入大于0的数", Toast.LENGTH_SHORT).show();
								break;
							}
						} else {
							Toast.makeText(QuestionsMultiselectActivity.this,
									"选项最少为2个", Toast.LENGTH_SHORT).show();
							break;
						}
					} else {
						Toast.makeText(QuestionsMultiselectActivity.this,
								"请输入选项数", Toast.LENGTH_SHORT).show();
						break;
					}
				}
			} else {
				Toast.makeText(QuestionsMultiselectActivity.this, "请输入标题",
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	}

	// 拍照或选择照片之后的值的截取
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK, such as a cancelled camera or picker, leave every row
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// tag is the row whose picture button was tapped; with tag 2 the name is 2image
			// followed by the current milliseconds.
			String fileName = tag + "image" + System.currentTimeMillis();
			switch (requestCode) {
			case CAMERA:
				// Reads the camera picture from a fixed per-row file in addvote; if it is missing
				// or does not decode, the break leaves the row as it was.
				Bitmap bitmap = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory() + "/xqw/addvote/" + tag
						+ "image.jpg");
				if (bitmap == null) {
					break;
				}
				// Every camera picture is shrunk by SCALE, and the full-size bitmap is recycled
				// before the smaller copy is saved.
				Bitmap newBitmap = ImageTools.zoomBitmap(bitmap,
						bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE);
				bitmap.recycle();
				ImageTools.savePhotoToSDCard(newBitmap, Environment
						.getExternalStorageDirectory() + "/xqw/addcompression",
						fileName);
				list.get(tag).setImagePath(
						Environment.getExternalStorageDirectory()
								+ "/xqw/addcompression/" + fileName + ".png");
				adapter.notifyDataSetChanged();
				break;
			case TAKE_PICTURE:
				if (data != null) {
					// Gallery pictures are shrunk only when their JPEG encoding at quality 100
					// exceeds 400 KB. The kilobyte count uses integer division before widening, so
					// 410000 bytes gives 400 and is saved at full size, while 411648 bytes gives
					// 402 and is scaled by SCALE.
					double maxsize = 400;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ContentResolver resolver = getContentResolver();
					Uri originalUri = data.getData();
					try {
						Bitmap photo = MediaStore.Images.Media.getBitmap(
								resolver, originalUri);
						if (photo != null) {
							photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
							byte[] b = baos.toByteArray();
							double mid = b.length / 1024;
							if (mid > maxsize) {
								Bitmap newBitmap2 = ImageTools.zoomBitmap(photo,
										photo.getWidth() / SCALE,
										photo.getHeight() / SCALE);
								photo.recycle();
								ImageTools.savePhotoToSDCard(
										newBitmap2,
										Environment
												.getExternalStorageDirectory()
												+ "/xqw/addcompression",
										fileName);
							} else {
								ImageTools.savePhotoToSDCard(
										photo,
										Environment
												.getExternalStorageDirectory()
												+ "/xqw/addcompression",
										fileName);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The path is recorded under a name unique to this pick, so no other row's
					// image file is overwritten.
					list.get(tag).setImagePath(
							Environment.getExternalStorageDirectory()
									+ "/xqw/addcompression/" + fileName
									+ ".png");
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Renders each row as an option text field, a picture indicator and a remove button, with
	 * views recycled through VoteHolder. Because a recycled view can move to another row, the
	 * EditText's tag is reset to the current position on every bind, and the watcher reads that
	 * tag when the text changes.
	 */
	class AddVoteListAdapter extends BaseAdapter {
		public LayoutInflater flater;
		/**
		 * Row whose text field should take focus; -1, its starting value, means no row does.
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
		 * Removes the row and refreshes; later rows shift down by one position, and their tags are
		 * reassigned on the next bind.
		 */
		public void deleteItem(int position) {
			list.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			VoteHolder holder = null;
			if (view == null) {
				holder = new VoteHolder();
				view = flater.inflate(R.layout.addquestionlistinfo, null);
				holder.question_editText = (EditText) view
						.findViewById(R.id.question_editText);
				holder.question_imageView = (ImageView) view
						.findViewById(R.id.question_imageView);
				holder.question_button = (Button) view
						.findViewById(R.id.question_button);
				holder.question_editText.setTag(position);
				view.setTag(holder);
			} else {
				holder = (VoteHolder) view.getTag();
				holder.question_editText.setTag(position);
			}
			// A watcher is attached on each bind; it writes through the tag, so the text goes to
			// whichever row the view shows at the moment it changes.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));

			// Setting the text fires the attached watchers, which store the same value back into
			// the row.
			String value = list.get(position).context;
			if (value != null && !"".equals(value)) {
				holder.question_editText.setText(value.toString());
			} else {
				holder.question_editText.setText("");
			}
			holder.question_editText.clearFocus();
			if (index != -1) {
				if (index == position) {
					holder.question_editText.requestFocus();
				}
			}
			// The indicator is blue when the row has an image path and grey otherwise; imagePath
			// is read as a field, and rows created in this class always start with an empty string
			// there.
			if (!list.get(position).imagePath.equals("")) {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_lan);
			} else {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_hui);
			}
			holder.question_imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the soft keyboard if one is active, so it is closed when the
					// bottom-anchored popup appears.
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
					boolean isOpen = inputMethodManager.isActive();
					if (isOpen && getCurrentFocus() != null) {
						((InputMethodManager) getSystemService("input_method"))
								.hideSoftInputFromWindow(
										QuestionsMultiselectActivity.this
												.getCurrentFocus()
												.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Records the row before showing the popup; onActivityResult later uses tag to
					// choose the row that receives the picture.
					tag = position;
					menuWindow = new SelectPicPopupWindow(
							QuestionsMultiselectActivity.this, list.get(position),
							position);
					menuWindow.showAtLocation(
							QuestionsMultiselectActivity.this
									.findViewById(R.id.addview),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

				}
			});
			holder.question_button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a confirm dialog titled as deleting the picture. OK with the checkbox
					// ticked removes the whole row; OK unticked only clears the row's image path,
					// turning its indicator grey; cancel changes nothing.
					final Dialog dialog = new Dialog(
							QuestionsMultiselectActivity.this,
							R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					checkboxflg = false;
					CheckBox checkBox1 = (CheckBox) dialog
							.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog.findViewById(R.id.title);
					title.setText("删除图片");
					checkBox1
							.setOnCheckedChangeListener(new OnCheckedChangeListener() {
								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									checkboxflg = isChecked;
								}
							});
					Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (checkboxflg) {
								checkboxflg = false;
								deleteItem(position);
							} else {
								list.get(position).setImagePath("");
								notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
					Button cel_btn = (Button) dialog.findViewById(R.id.cel_btn);
					cel_btn.setOnClickListener(new OnClickListener() {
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
		 * Cached child views of one row layout, stored as the row view's tag so getView skips
		 * findViewById on recycled views.
		 */
		class VoteHolder {
			public EditText question_editText;
			public ImageView question_imageView;
			public Button question_button;
		}

		/**
		 * Only afterTextChanged does any work; the other two callbacks are empty.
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
				// Both branches store the text in the row currently tagged on the field; the empty
				// branch stores an empty string, which submit treats as a missing option.
				if (s != null && !"".equals(s.toString())) {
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
