/*
 * Lets a user edit an existing single-choice question. On creation it posts the user, topic and
 * question IDs to api/preEditQuestion, then fills the title field and an option list from the
 * reply. The shared list of AddVoteBean rows is the one model: the adapter renders it, and each
 * row's text watcher and delete dialog write back into it. onActivityResult stores a captured or
 * picked image path into the row chosen by the tag field. On submit the title and rows are
 * validated, serialized to JSON with locally compressed images as Base64, and posted to
 * api/editQuestion; a success reply closes the screen.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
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

/**
 * Title: QuestionsRadioEditActivity
 * Description:单选(编辑)
 */
public class QuestionsRadioEditActivity extends BaseActivity implements
		OnClickListener {

	private EditText question_editTextTitle;// 投票标题
	private ListView question_listView;// 列表
	private QuestionRadioEditAdapter questionRadioEditAdapter;// 适配器
	/**
	 * Model for the option rows; the adapter reads it directly, and the text watchers, delete
	 * dialog and onActivityResult all change its entries in place.
	 */
	private List<AddVoteBean> list = new ArrayList<AddVoteBean>();// 列表数据
	private View footView;// 自定义尾部
	/**
	 * Option count used only to cap additions at 14; it is set to the number of items loaded from
	 * the server and incremented for each added row.
	 */
	private int count = 0;// 选项数量

	private Button button_xuanxiang;// 选项
	private Button button_submit;// 提交

	/**
	 * Request codes matched in onActivityResult: TAKE_PICTURE handles an image Uri returned in the
	 * result Intent, CAMERA handles a photo read back from the addvote directory.
	 */
	private static final int TAKE_PICTURE = 1;
	private static final int CAMERA = 0;

	/**
	 * Divisor applied to both dimensions when shrinking images, so a 2000 by 1500 photo becomes
	 * 400 by 300.
	 */
	private static final int SCALE = 5;// 照片缩小比例
	private SelectPicPopupWindow menuWindow;// 自定义popuwindow

	private String userId;
	/**
	 * Position of the option row whose image button was last tapped; onActivityResult uses it to
	 * pick the row that gets the new image and to name the files.
	 */
	private int tag = 0;
	private String questionId;// 问卷ID
	private String subjectId;// 话题ID
	private Bundle bundle;

	private LinearLayout questionsradio_recommand_more;
	/**
	 * Checkbox state of the open delete dialog; when true, confirming removes the whole row
	 * instead of just clearing its image.
	 */
	private boolean checkboxflg = false;// 窗口单选框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsradio);
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		// Both IDs are optional extras; if either is missing it stays null and is still passed
		// into the load and submit parameters.
		bundle = this.getIntent().getExtras();
		if (null != bundle && bundle.containsKey("questionId")) {
			questionId = bundle.getString("questionId");
		}
		if (null != bundle && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		// The load request starts before initView assigns the title field, list view and adapter;
		// its callback uses them, so it relies on the reply being handled after onCreate has
		// finished.
		setListDataInit();
		initView();
	}

	/*
	 * 初始化页面
	 */
	private void initView() {
		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		
		// The add-option and submit buttons live in this footer, so they sit after the last option
		// row and scroll with the list.
		footView = getLayoutInflater()
				.inflate(R.layout.questionsfoot_first, null);
		button_xuanxiang = (Button) footView.findViewById(R.id.button_xuanxiang);// 选项按钮
		button_submit = (Button) footView.findViewById(R.id.button_submit);// 提交按钮
		button_xuanxiang.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		question_editTextTitle = (EditText) findViewById(R.id.question_editTextTitle);// 标题
		question_listView = (ListView) findViewById(R.id.question_listView);// 题目列表

		question_listView.setDivider(null);
		question_listView.addFooterView(footView);// 底部控件
		questionRadioEditAdapter = new QuestionRadioEditAdapter(this);
		question_listView.setAdapter(questionRadioEditAdapter);
		SysUtil.autoSetListViewHeight(question_listView);

		/**
		 * 创建文件夹
		 */
		createFile();
	}

	/**
	 * 自定义点击监听
	 */
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.questionsradio_recommand_more:
			finish();
			break;
		case R.id.button_xuanxiang:
			// 增加选项
			if (count < 14) {
				// A new row starts with empty text and an empty image path; empty strings rather
				// than null matter because submit and getView call equals on these fields.
				AddVoteBean addVoteBean = new AddVoteBean();
				addVoteBean.setOptions("");
				addVoteBean.setContext("");
				addVoteBean.setImagePath("");
				list.add(addVoteBean);
				count++;
			} else {
				Toast.makeText(this, "最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			// The refresh runs in both branches, so the list is redrawn even when the 14-option
			// cap rejects the addition.
			questionRadioEditAdapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		case R.id.button_submit:
			// Validation runs in three stages: the title must be 1 to 200 characters, every option
			// must have text, and there must be at least two options; an empty list passes the
			// second check and is caught by the third.
			if (!question_editTextTitle.getText().toString().equals("")
					&& question_editTextTitle.getText().toString().length() <= 200) {
				boolean hasEmptyOption = false;// 标记提示文字
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getContext().equals("")) {
						hasEmptyOption = true;
					}
				}

				if (hasEmptyOption) {
					Toast.makeText(this, "请输入选项内容", Toast.LENGTH_SHORT).show();
				} else {

					if (list != null && list.size() >= 2) {
						final ProgressDialog pdialog = new ProgressDialog(this);
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setMessage("正在提交，请稍候……");
						pdialog.show();

						// Submit is made unclickable here and restored in both the success and
						// failure callbacks, so repeated taps don't post the edit again while it
						// is pending.
						button_submit.setClickable(false);

						AjaxParams params = new AjaxParams();
						try {
							JSONArray option_array = new JSONArray();// 选项数据
							JSONObject titleobject = new JSONObject();
							titleobject.put("title",
									question_editTextTitle.getText()
											.toString());

							for (int i = 0; i < list.size(); i++) {
								try {
									JSONObject jsonObject = new JSONObject();
									AddVoteBean item = list.get(i);

									String imgString = "";// 图片Base64
									String path = item.getImagePath();// 图片地址
									// Only paths containing /xqw/addcompression whose file exists
									// are encoded; any other non-empty path is sent with empty
									// imagePath and img fields, the same as a row without an
									// image.
									if (null != path && path.length() > 0) {
										if (path.indexOf("/xqw/addcompression") != -1 && new File(path).exists()) {
											Bitmap bitmap = BitmapFactory
													.decodeStream(new FileInputStream(
															item.getImagePath()));
											ByteArrayOutputStream baos = new ByteArrayOutputStream();
											if (bitmap != null) {
												// The saved file is decoded and re-encoded as PNG
												// before Base64 encoding; PNG is lossless, so the
												// quality argument of 90 has no effect.
												bitmap.compress(
														Bitmap.CompressFormat.PNG,
														90, baos);
												byte[] imgByteStream = baos
														.toByteArray();
												if (imgByteStream != null) {
													imgString = Base64
															.encodeBytes(imgByteStream);
												}
											}

											jsonObject.put("itemName",
													item.getContext());
											// The server receives a position-based file name, so
											// the third option (index 2) is sent as 2image.png
											// whatever the local file is called.
											jsonObject.put("imagePath", i
													+ "image.png");
											jsonObject.put("img", imgString);
										} else {
											jsonObject.put("itemName",
													item.getContext());
											jsonObject.put("imagePath", "");
											jsonObject.put("img", "");
										}
									} else {
										jsonObject.put("itemName",
												item.getContext());
										jsonObject.put("imagePath", "");
										jsonObject.put("img", "");
									}
									option_array.put(jsonObject);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							titleobject.put("items", option_array);
							// The whole title-and-items document travels as one string parameter
							// named jeason, alongside the key, method and ID parameters.
							params.put("jeason", titleobject.toString());
							params.put("apiKey",
									"YOUR_API_KEY");
							params.put("method", "danxuan");
							params.put("userId", userId);
							params.put("subjectId", subjectId);// 话题ID
							params.put("questionId", questionId);// 问卷ID
						} catch (JSONException e) {
							e.printStackTrace();
						}

						FinalHttp request = new FinalHttp();
						request.post(Constants.DOMAIN + "api/editQuestion",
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

									@Override
									public void onSuccess(String t) {
										super.onSuccess(t);
										// The reply is parsed before the dialog is dismissed; a
										// null result closes the dialog and re-enables the button
										// but shows no message and keeps the screen open.
										QuestionsRadioResponse questionsRadioResponse = JsonController
												.getInstance()
												.getQuestionsRadioResponse(t);
										if (pdialog != null
												&& pdialog.isShowing()) {
											pdialog.dismiss();
										}

										button_submit.setClickable(true);
										if (null != questionsRadioResponse) {
											// Code 1 counts as success: the server's message is
											// shown and the activity finishes; any other code
											// shows the message and keeps the edits for another
											// attempt.
											if (questionsRadioResponse
													.getCode().equals("1")) {
												QuestionsRadioEditActivity.this
														.showShortToast(questionsRadioResponse
																.getErrorInfo());
												QuestionsRadioEditActivity.this
														.finish();
											} else {
												QuestionsRadioEditActivity.this
														.showShortToast(questionsRadioResponse
																.getErrorInfo());
											}
										}
									}

									@Override
									public void onFailure(Throwable t,
											int errorNo, String strMsg) {
										// A network or HTTP failure shows the generic info001
										// string and restores the submit button so the user can
										// try again.
										super.onFailure(t, errorNo, strMsg);
										if (pdialog != null
												&& pdialog.isShowing()) {
											pdialog.dismiss();
										}
										button_submit.setClickable(true);
										QuestionsRadioEditActivity.this
												.showShortToast(R.string.info001);
									}
								});
					} else {
						Toast.makeText(this, "选项最少为2个", Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this, "题干内容字数0-200字", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 问卷选项列表数据项
	 */
	private void setListDataInit() {
		// The spinner covers the screen while the existing question loads and is dismissed in both
		// callbacks.
		final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();

		AjaxParams params = new AjaxParams();
		params.put("apiKey", "YOUR_API_KEY");
		params.put("userId", userId);
		params.put("subjectId", subjectId);
		params.put("questionId", questionId);

		FinalHttp request = new FinalHttp();
		request.post(Constants.DOMAIN + "api/preEditQuestion", params,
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
						if (null != questionInfo) {
							if (questionInfo.getCode().equals("1")) {
								if(null != questionInfo.getTitle() && questionInfo.getTitle().length() > 0){
									question_editTextTitle.setText(questionInfo.getTitle());
								}
								if (null != questionInfo.getItems()
										&& questionInfo.getItems().size() > 0) {
									// count takes the loaded size so the 14-option cap includes
									// rows from the server; the rows are appended to list and
									// shown by the refresh below.
									count = questionInfo.getItems().size();
									for (int i = 0; i < questionInfo.getItems()
											.size(); i++) {
										QuestionOption questionOption = (QuestionOption) questionInfo
												.getItems().get(i);

										AddVoteBean addVoteBean = new AddVoteBean();
										addVoteBean.setOptions("");
										addVoteBean.setContext(questionOption
												.getItemName());
										// The server's img value becomes the row's image path,
										// which getView uses to choose the blue or grey image
										// button.
										addVoteBean.setImagePath(questionOption
												.getImg());
										list.add(addVoteBean);
									}
								}
								questionRadioEditAdapter
										.notifyDataSetChanged();
								SysUtil.autoSetListViewHeight(question_listView);
							} else {
								// A code other than 1 shows the server's error text and leaves the
								// list unchanged.
								QuestionsRadioEditActivity.this
										.showShortToast(questionInfo
												.getErrorInfo());
							}
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (pdialog != null && pdialog.isShowing()) {
							pdialog.dismiss();
						}
						QuestionsRadioEditActivity.this
								.showShortToast(R.string.info001);
					}
				});
	}

	/**
	 * 创建文件夹
	 */
	private void createFile() {
		// Two working directories on external storage: addvote is where the camera photo is read
		// from, and addcompression holds the scaled images that submit encodes; mkdirs also
		// creates the xqw parent.
		if (sdFile()) {
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/xqw/addvote");
			if (!file.exists()) {
				file.mkdirs();
			}

			File compressionFile = new File(
					Environment.getExternalStorageDirectory()
							+ "/xqw/addcompression");
			if (!compressionFile.exists()) {
				compressionFile.mkdirs();
			}
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 判断sd卡
	 */
	private boolean sdFile() {
		// Only MEDIA_MOUNTED counts as usable; read-only, removed or other states return false.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {// 判断SD卡是否存在
			return true;
		}
		return false;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed requests are ignored, leaving the row's image unchanged.
		if (resultCode == RESULT_OK) {
			// A unique name per pick from the row index and the current time, e.g. 2image followed
			// by the millisecond count for row 2; savePhotoToSDCard gets it without an extension.
			String fileName = tag + "image" + System.currentTimeMillis();
			switch (requestCode) {
			case CAMERA: {
				// The camera photo is read from a fixed per-row name in addvote, the tag followed
				// by image.jpg; if it can't be decoded, nothing is stored for the row.
				Bitmap camerabitmap = BitmapFactory
						.decodeFile(Environment.getExternalStorageDirectory()
								+ "/xqw/addvote/" + tag + "image.jpg");
				if (camerabitmap == null) {
					break;
				}
				// 按比例压缩
				Bitmap zoomBitmap = ImageTools.zoomBitmap(camerabitmap,
						camerabitmap.getWidth() / SCALE,
						camerabitmap.getHeight() / SCALE);
				// The full-size bitmap is recycled right after scaling because only the smaller
				// copy is saved.
				camerabitmap.recycle();
				ImageTools.savePhotoToSDCard(zoomBitmap,
						Environment.getExternalStorageDirectory()
								+ "/xqw/addcompression", fileName);

				AddVoteBean option = list.get(tag);
				// This path must match the file savePhotoToSDCard writes from the name fileName.
				option.setImagePath(Environment.getExternalStorageDirectory()
						+ "/xqw/addcompression/" + fileName + ".png");
				questionRadioEditAdapter.notifyDataSetChanged();
				break;
			}
			case TAKE_PICTURE:
				if (data != null) {

					// Threshold in kilobytes: gallery images above it are scaled down by SCALE
					// before saving, and smaller ones are saved at their own size.
					double fileSize = 400;
					byte[] buffer = null;
					/** 是否大于400KB及对应采样 */
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					ContentResolver resolver = getContentResolver();
					Uri originalUri = data.getData(); // 获得图片的uri
					Bitmap photo = null;
					try {
						photo = MediaStore.Images.Media.getBitmap(resolver,
								originalUri);
						/** 等比例压缩 */
						if (photo != null) {
							// The image is compressed to JPEG at full quality only to measure its
							// size; the bytes serve no other purpose.
							photo.compress(CompressFormat.JPEG, 100, os);
							buffer = os.toByteArray();
							// Integer division truncates to whole kilobytes before the comparison,
							// so 409,700 bytes gives 400 and is not scaled, while 410,624 bytes
							// gives 401 and is.
							double fileSizeByte = buffer.length / 1024;
							if (fileSizeByte > fileSize) {
								Bitmap zoomBitmap2 = ImageTools.zoomBitmap(
										photo, photo.getWidth() / SCALE,
										photo.getHeight() / SCALE);
								photo.recycle();
								ImageTools
										.savePhotoToSDCard(
												zoomBitmap2,
												Environment
														.getExternalStorageDirectory()
														+ "/xqw/addcompression",
												fileName);
							} else {
								ImageTools
										.savePhotoToSDCard(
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

					// As in the camera case, the row at tag gets the .png path in addcompression,
					// and the refresh turns its image button blue.
					AddVoteBean option = list.get(tag);
					option.setImagePath(Environment.getExternalStorageDirectory()
							+ "/xqw/addcompression/" + fileName + ".png");
					questionRadioEditAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 适配器
	 * 
	 * 
	 */
	class QuestionRadioEditAdapter extends BaseAdapter {

		public LayoutInflater flater;// 列表用
		/**
		 * Row whose EditText should regain focus after a redraw; -1 means none.
		 */
		private Integer index = -1;// 定位焦点座标

		public QuestionRadioEditAdapter(Context context) {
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
		 * 删除数据
		 * 
		 * @param index
		 */
		public void deleteItem(int index) {
			// Removes by position from the shared list; the delete dialog passes the position
			// captured when getView bound that row.
			list.remove(index);
			notifyDataSetChanged();
		}

		/**
		 * 列表
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final VoteHolder holder;
			if (convertView == null) {
				holder = new VoteHolder();
				convertView = flater.inflate(R.layout.addquestionlistinfo, null);
				holder.question_editText = (EditText) convertView
						.findViewById(R.id.question_editText);// 列表文本输入框
				holder.question_imageView = (ImageView) convertView
						.findViewById(R.id.question_imageView);// 列表选择图片按钮
				holder.question_button = (Button) convertView
						.findViewById(R.id.question_button);// 列表删除按钮
				// The row position is stored on the EditText, and updated on recycled views, so
				// the text watcher writes into whichever row the view currently shows.
				holder.question_editText.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();
				holder.question_editText.setTag(position);
			}

			// The watcher looks up its row through the EditText tag each time the text changes,
			// not through a captured position.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));// 输入框绑定事件监听
			String sName = list.get(position).context;
			if (sName == null || "".equals(sName)) {
				// setText also fires the attached watchers, which write the same value back into
				// the row.
				holder.question_editText.setText("");
			} else {
				holder.question_editText.setText(sName.toString());
			}
			// Focus is cleared on every bind and restored only for the row matching index.
			holder.question_editText.clearFocus();

			if (index != -1 && index == position) {
				// 如果当前的行就是焦点行,获取焦点
				holder.question_editText.requestFocus();
			}

			// A non-empty image path shows the blue background; an empty one shows the grey
			// background.
			if (!list.get(position).getImagePath().equals("")) {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_lan);// 选择图片
			} else {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_hui);// 选择图片
			}

			holder.question_imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the soft keyboard when the input method is active and some view has
					// focus, before the picture popup appears.
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					boolean isOpen = im.isActive();
					if (isOpen && getCurrentFocus() != null) {
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// tag records this row for onActivityResult, which stores the resulting image
					// path in list.get(tag).
					tag = position;// 设定标记
					// 实例化SelectPicPopupWindow
					menuWindow = new SelectPicPopupWindow(
							QuestionsRadioEditActivity.this, list
									.get(position), position);
					menuWindow.showAtLocation(
							QuestionsRadioEditActivity.this
									.findViewById(R.id.addview), Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			});

			holder.question_button.setOnClickListener(new OnClickListener() {// 删除按钮
						@Override
						public void onClick(View v) {
							// One dialog serves two actions: with the checkbox ticked, OK deletes
							// the whole option; otherwise it only clears the option's image.
							final Dialog dialog = new Dialog(
									QuestionsRadioEditActivity.this,
									R.style.theme_dialog);// 新建一个dialog，并关联style
							dialog.setContentView(R.layout.alldialog);// 与布局资源相关联
							CheckBox radiobtn = (CheckBox) dialog
									.findViewById(R.id.checkBox1);// 多选按钮
							TextView title = (TextView) dialog
									.findViewById(R.id.title);// 标题
							title.setText("删除图片");
							radiobtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {

										public void onCheckedChanged(
												CompoundButton buttonView,
												boolean isChecked) {
											checkboxflg = isChecked;
										}
									});
							Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);// 确认按钮
							ok_btn.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											if (checkboxflg) {
												// The flag is reset after a delete so the next
												// dialog starts unchecked.
												checkboxflg = false;
												deleteItem(position);
											} else {
												AddVoteBean addp = list
														.get(position);
												addp.setImagePath("");
												notifyDataSetChanged();
											}
											dialog.dismiss();
										}
									});

							Button cel_btn = (Button) dialog
									.findViewById(R.id.cel_btn);
							cel_btn.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									});
							// Reset before showing, so a tick left over from an earlier dialog
							// can't turn this confirmation into a delete.
							checkboxflg = false;
							dialog.show();// 显示
						}
					});

			return convertView;
		}

		/**
		 * 列表输入框监听事件
		 * 
		 * 
		 */
		class MyTextWatcher implements TextWatcher {
			/**
			 * The holder is kept rather than a position because its EditText tag is updated when
			 * the view is reused for another row.
			 */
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
				// Both branches write the row's context; clearing the field stores an empty
				// string, so the submit check treats the option as having no text.
				if (s != null && !"".equals(s.toString())) {
					int position = (Integer) (mHolder.question_editText
							.getTag());
					AddVoteBean option = list.get(position);
					option.setContext(s.toString());
				} else {
					int position = (Integer) (mHolder.question_editText
							.getTag());
					AddVoteBean option = list.get(position);
					option.setContext("");
				}

			}
		}

		/**
		 * 列表单项条目对象
		 * 
		 * 
		 */
		class VoteHolder {
			/**
			 * Views of one row, cached on the row view's tag so recycled rows skip findViewById.
			 */
			public EditText question_editText;
			public ImageView question_imageView;
			public Button question_button;
		}
	}

}
