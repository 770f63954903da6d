/*
 * Screen for composing a new vote: a title, an overview, a type of 1 or 2, and a list of options
 * that starts at two and can grow to fourteen, each with text and an optional picture. The options
 * live in the shared list. The inner adapter renders that list and edits it in place, and
 * onActivityResult writes image paths into it after a picture is chosen. On submit, a multipart
 * post through FinalHttp carries the files plus the JSON if any option has an image; otherwise the
 * JSON alone goes through AsyncHttpTask with VoteListener. Either success opens MyVoteListActivity
 * and finishes this screen.
 */
package com.lordanix.xqw;

import android.app.Activity;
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
import android.util.Log;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.AddVoteBean;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;
import com.lordanix.xqw.view.SelectPicPopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyAddVoteActivity extends BaseActivity implements OnClickListener {

	/**
	 * Appended to Constants.DOMAIN and passed through StringUtil.urlParamReplace to build the URL
	 * for both the multipart and the plain submit.
	 */
	private static String URI = "ios/createVote?apiKey=#&voteImage=#";

	private static final int CAMERA = 0;
	private static final int TAKE_PICTURE = 1;// 0为照相 1为相册
	/**
	 * Divides both width and height, so a scaled photo keeps 1/25 of the pixels; for example,
	 * 3000x2000 becomes 600x400.
	 */
	private static final int SCALE = 5;// 照片缩小比例
	private ListView listView;
	private List<AddVoteBean> list;
	private AddVoteListAdapter adapter;
	private RadioGroup radioGroup;
	private RadioButton radioBtn1, radioBtn2;
	// 是否单选
	private int voteType = 1;
	private LinearLayout subBtn;
	/**
	 * Tracks how many options exist. It starts at 2 to match setListDataInit, rises on each
	 * footer-button add, falls in deleteItem, and is the value the 14-option cap checks.
	 */
	private int count = 2;
	private SelectPicPopupWindow menuWindow;
	/**
	 * 获取拍照图片标签
	 */
	private int tag = 0;
	private EditText title, synopsis;
	private String userId;
	private AsyncHttpTask saveVote;
	/**
	 * Mirrors the delete dialog's checkbox; it is reset to false each time a dialog opens and
	 * after a whole-option delete.
	 */
	private boolean checkboxflg = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addvote);
		// Must run before initView, because the adapter created there reads list for its count and
		// rows.
		setListDataInit();
		// Read once here and sent as userId in every submit; it is the empty string when no value
		// is stored.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		initView();

	}

	/**
	 * Builds the two starting options with empty text and image paths, which the validation in
	 * onClick treats as "not filled in".
	 */
	private void setListDataInit() {
		list = new ArrayList<AddVoteBean>();
		AddVoteBean vote = new AddVoteBean();
		vote.setOptions("A");
		vote.setContext("");
		vote.setImagePath("");
		AddVoteBean vote2 = new AddVoteBean();
		vote2.setOptions("B");
		vote2.setContext("");
		vote2.setImagePath("");
		list.add(vote);
		list.add(vote2);

	}

	private View footView;

	private Button footBtn;

	private void initView() {
		// The footer holds the add-option button and is attached before setAdapter; older Android
		// versions reject addFooterView once an adapter is set.
		footView = getLayoutInflater().inflate(R.layout.myvotelistfoot, null);
		footBtn = (Button) footView.findViewById(R.id.button1);
		footBtn.setOnClickListener(this);
		title = (EditText) findViewById(R.id.editTextTitle);
		synopsis = (EditText) findViewById(R.id.editTextContext);
		listView = (ListView) findViewById(R.id.listView1);
		listView.setDivider(null);
		listView.addFooterView(footView);
		radioBtn1 = (RadioButton) findViewById(R.id.radio0);
		radioBtn1.setOnClickListener(this);
		radioBtn2 = (RadioButton) findViewById(R.id.radio1);
		radioBtn2.setOnClickListener(this);
		subBtn = (LinearLayout) findViewById(R.id.sublayout);
		subBtn.setOnClickListener(this);
		adapter = new AddVoteListAdapter(this);
		listView.setAdapter(adapter);
		// Called again after each add in onClick, so the list's height follows the option count.
		SysUtil.autoSetListViewHeight(listView);
		createFile();
	}

	/**
	 * 创建照片文件
	 */
	private void createFile() {
		// Creates addvote, where the camera branch of onActivityResult reads its photo, and
		// addcompression, where every saved picture ends up. If storage is not mounted, the user
		// only gets a toast.
		if (sdFile()) {
			File mkDir = new File(Environment.getExternalStorageDirectory()
					+ "/xqw/addvote");

			if (!mkDir.exists()) {
				mkDir.mkdirs();
			}
			File mkDir2 = new File(Environment.getExternalStorageDirectory()
					+ "/xqw/addcompression");

			if (!mkDir2.exists()) {
				mkDir2.mkdirs();
			}

		} else {
			Toast.makeText(MyAddVoteActivity.this, "请插入SD卡", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private boolean sdFile() {
		String sdStatus = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, including a read-only mount, counts as no card.
		if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	/**
	 * 头部按钮点击，此方法用于响应头部向上按钮
	 * 
	 * @param view
	 */
	public void onUpClicked(View view) {
		finish();

	}

	/**
	 * 按钮点击处理
	 */
	@Override
	public void onClick(View v) {

		// Handles the two type radios, the submit layout and the footer's add button; the
		// adapter's row buttons have their own listeners.
		switch (v.getId()) {

		case R.id.radio0:
			voteType = 1;
			break;

		case R.id.radio1:
			voteType = 2;
			break;

		case R.id.sublayout:
			// Only an exactly empty title is rejected, so a title of spaces passes.
			if (title.getText().toString().equals("")) {
				Toast.makeText(MyAddVoteActivity.this, "请输入标题",
						Toast.LENGTH_SHORT).show();
			} else {
				boolean tagpath = false;
				boolean tagimage = false;
				boolean tagedittext = false;
				// If even one option has an image, the vote goes down the image path, which then
				// demands an image and text on every option.
				for (int i = 0; i < list.size(); i++) {
					if (!list.get(i).getImagePath().equals("")) {
						tagpath = true;
					}
				}
				if (tagpath) {
					// Any option still without an image blocks the submit, e.g. A and B with
					// pictures but C without.
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getImagePath().equals("")) {
							tagimage = true;
						}
					}
					if (tagimage) {
						Toast.makeText(MyAddVoteActivity.this, "请添加图片",
								Toast.LENGTH_SHORT).show();
					} else {
						for (int i = 0; i < list.size(); i++) {
							if (list.get(i).getContext().equals("")) {
								tagedittext = true;
							}
						}
						if (tagedittext) {
							Toast.makeText(MyAddVoteActivity.this, "请添加选项题目",
									Toast.LENGTH_SHORT).show();
						} else {
							final ProgressDialog pdialog = new ProgressDialog(
									MyAddVoteActivity.this);
							pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							pdialog.setMessage("正在提交，请稍候……");
							pdialog.show();
							// The multipart request: one file part per option plus the JSON
							// string.
							final AjaxParams params = new AjaxParams();
							try {
								JSONObject jObject1 = new JSONObject();
								jObject1.put("title", title.getText()
										.toString());
								jObject1.put("overview", synopsis.getText()
										.toString());
								jObject1.put("userId", userId);
								// voteType: 1 from radio0 (the default), 2 from radio1.
								jObject1.put("type",
										String.valueOf(voteType));
								JSONArray jsonArray = new JSONArray();
								for (int i = 0; i < list.size(); i++) {
									AddVoteBean bean = list.get(i);
									JSONObject jObject2 = new JSONObject();
									jObject2.put("itemName", bean.getContext());
									jObject2.put("imagePath",
											bean.getImagePath());
									jsonArray.put(jObject2);
								}
								jObject1.put("items", jsonArray);
								String reqStr = jObject1.toString();

								// Each image file is keyed by its own path; a
								// FileNotFoundException is printed and the loop moves on to the
								// next option.
								for (int i = 0; i < list.size(); i++) {
									try {
										params.put(list.get(i).getImagePath(),
												new File(list.get(i)
														.getImagePath()));
									} catch (FileNotFoundException e) {
										e.printStackTrace();
									}
								}
								// The full vote JSON travels as the value of the "title"
								// parameter, not just the title text.
								params.put("title", reqStr);
							} catch (Exception e) {
							}
							FinalHttp finalHttp = new FinalHttp();
							String url = StringUtil.urlParamReplace(Constants.DOMAIN + URI,
									"YOUR_API_KEY", "yes");
							finalHttp.post(url, params,
									new AjaxCallBack<Object>() {

										@Override
										public void onStart() {
											super.onStart();
										}

										@Override
										public void onLoading(long count,
												long current) {
											super.onLoading(count, current);
										}

										// A response reaching onSuccess counts as created unless
										// its body carries a non-zero code, as in
										// VoteListener.onLoad.
										@Override
										public void onSuccess(Object t) {
											super.onSuccess(t);
											pdialog.dismiss();
											try {
												JSONObject json = new JSONObject(
														StringUtil.replaceBlank(String.valueOf(t)));
												if (json.getInt("code") != 0) {
													Toast.makeText(
															MyAddVoteActivity.this,
															json.optString("errorInfo"),
															Toast.LENGTH_SHORT).show();
													return;
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
											Toast.makeText(
													MyAddVoteActivity.this,
													"提交成功", Toast.LENGTH_SHORT)
													.show();
											// Both success paths open the list screen with
											// userStatus 3 and close this one.
											Bundle bun = new Bundle();
											bun.putInt("userStatus", 3);
											goActivity(bun,
													MyAddVoteActivity.this,
													MyVoteListActivity.class);
											finish();
										}

										@Override
										public void onFailure(Throwable t,
												int errorNo, String strMsg) {
											super.onFailure(t, errorNo, strMsg);
											pdialog.dismiss();
											Toast.makeText(
													MyAddVoteActivity.this,
													"网络异常", Toast.LENGTH_SHORT)
													.show();
										}
									});
						}

					}

				} else {
					// Text-only mode: every option must have text, and no image is involved.
					boolean tagedit = false;
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).getContext().equals("")) {
							tagedit = true;
						}
					}
					if (tagedit) {
						Toast.makeText(MyAddVoteActivity.this, "请添加选项题目",
								Toast.LENGTH_SHORT).show();
					} else {
						try {
							JSONObject jObject1 = new JSONObject();
							jObject1.put("title", title.getText().toString());
							jObject1.put("overview", synopsis.getText()
									.toString());
							jObject1.put("userId", userId);
							jObject1.put("type", String.valueOf(voteType));
							JSONArray jsonArray = new JSONArray();
							// Items here carry only itemName; unlike the multipart path, there is
							// no imagePath key.
							for (int i = 0; i < list.size(); i++) {
								AddVoteBean bean = list.get(i);
								JSONObject jObject2 = new JSONObject();
								jObject2.put("itemName", bean.getContext());
								jsonArray.put(jObject2);
							}
							jObject1.put("items", jsonArray);
							String reqStr = jObject1.toString();
							HttpRequsetInfo msg = new HttpRequsetInfo();
							// Constructing VoteListener shows its progress dialog immediately;
							// onLoad, onLoadFail or onUnLoad dismisses it.
							saveVote = new AsyncHttpTask(getBaseContext(),
									new VoteListener(MyAddVoteActivity.this));
							msg.url = StringUtil.urlParamReplace(Constants.DOMAIN + URI,
									"YOUR_API_KEY", "yes");
							// The JSON is the raw request body, encoded with the platform default
							// charset.
							msg.outputBuffer = reqStr.getBytes();
							saveVote.setHttpRequsetInfo(msg);
							ConnectionManager.getInstance().commitSession(
									saveVote);
						} catch (Exception e) {
						}
					}
				}
			}
			break;

		case R.id.button1:
			// The cap is 14 options, matching the letters A to N in getView: at count 13 one more
			// is added and count becomes 14, and the next press only shows the toast.
			if (count < 14) {
				AddVoteBean vote = new AddVoteBean();
				vote.setOptions("");
				vote.setContext("");
				vote.setImagePath("");
				list.add(vote);
				count++;
			} else {
				Toast.makeText(MyAddVoteActivity.this, "最多支持14个选项",
						Toast.LENGTH_SHORT).show();
			}

			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(listView);

			break;
		}
	}

	/**
	 * 调用照相机返回图片文件
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Prefixed with the row index and made unique by the current time in milliseconds, so
			// picking again for the same row writes a new file rather than overwriting.
			String fileName = tag + "image" + System.currentTimeMillis();
			switch (requestCode) {
			case TAKE_PICTURE:
				if (data != null) {
					// 定义输出流，存储压缩图片
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Threshold in kilobytes for the JPEG size measured below.
					double maxSize = 400.00;
					ContentResolver resolver = getContentResolver();
					Uri originalUri = data.getData(); // 获得图片的uri
					try {
						Bitmap photo = MediaStore.Images.Media.getBitmap(
								resolver, originalUri); // 先得到bitmap图片
						if (photo != null) {
							// Quality 100 is used only to measure the size; these bytes are never
							// written out.
							photo.compress(CompressFormat.JPEG, 100, baos);

							byte[] b = baos.toByteArray();
							// 获得图片大小
							double mid = b.length / 1024;
							if (mid > maxSize) {
								Bitmap bitmap = ImageTools.zoomBitmap(photo,
										photo.getWidth() / SCALE,
										photo.getHeight() / SCALE);

								photo.recycle();
								ImageTools
										.savePhotoToSDCard(
												bitmap,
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
					// This runs even when decoding above threw or returned null, so the option is
					// then marked as having an image. The ".png" name must match what
					// savePhotoToSDCard writes for the name fileName.
					list.get(tag)
							.setImagePath(
									Environment.getExternalStorageDirectory()
											+ "/xqw/addcompression/" + fileName
											+ ".png");
					adapter.notifyDataSetChanged();
				}
				break;
			case CAMERA:
				// Reads the capture from addvote/<tag>image.jpg, so whatever starts the camera has
				// to save the photo under that exact name.
				Bitmap bm = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory()
						+ "/xqw/addvote/"
						+ tag
						+ "image.jpg");
				// If no readable file is there, the row keeps its previous image path.
				if (bm == null) {
					break;
				}
				// 缩小
				Bitmap newBitmap = ImageTools.zoomBitmap(bm,
						bm.getWidth() / SCALE, bm.getHeight() / SCALE);
				bm.recycle();

				ImageTools.savePhotoToSDCard(
						newBitmap,
						Environment.getExternalStorageDirectory()
								+ "/xqw/addcompression", fileName);
				// Same file naming as the gallery branch, so either source leaves the option's image
				// at addcompression/<fileName>.png.
				list.get(tag)
						.setImagePath(
								Environment.getExternalStorageDirectory()
										+ "/xqw/addcompression/" + fileName
										+ ".png");
				adapter.notifyDataSetChanged();

				break;
			}
		}
	}

	/**
	 * 自定义适配器
	 * 
	 */
	class AddVoteListAdapter extends BaseAdapter {
		/**
		 * Row whose EditText takes focus in getView; -1 means none.
		 */
		private Integer index = -1;
		public LayoutInflater flater;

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
		 * Removes the option and keeps count in step with the list. Later rows shift up one place
		 * and get new letters on the next getView.
		 */
		public void deleteItem(int positon) {
			list.remove(positon);
			count--;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			VoteHolder holder = null;
			if (convertView == null) {

				holder = new VoteHolder();
				convertView = flater.inflate(R.layout.addvotelistinfo,
						null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.editText = (EditText) convertView
						.findViewById(R.id.editText1);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.delBtn = (Button) convertView
						.findViewById(R.id.button2);
				// The EditText's tag holds its row position, and MyTextWatcher reads it when text
				// changes, which is why it is refreshed for recycled views below.
				holder.editText.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();
				holder.editText.setTag(position);
			}

			// Letters come from the row position, not from the bean's options field, so after a
			// delete the letters stay contiguous.
			if (position == 0) {
				holder.textView.setText("A");
			} else if (position == 1) {
				holder.textView.setText("B");
			} else if (position == 2) {
				holder.textView.setText("C");
			} else if (position == 3) {
				holder.textView.setText("D");
			} else if (position == 4) {
				holder.textView.setText("E");
			} else if (position == 5) {
				holder.textView.setText("F");
			} else if (position == 6) {
				holder.textView.setText("G");
			} else if (position == 7) {
				holder.textView.setText("H");
			} else if (position == 8) {
				holder.textView.setText("I");
			} else if (position == 9) {
				holder.textView.setText("J");
			} else if (position == 10) {
				holder.textView.setText("K");
			} else if (position == 11) {
				holder.textView.setText("L");
			} else if (position == 12) {
				holder.textView.setText("M");
			} else if (position == 13) {
				holder.textView.setText("N");
			}
			holder.editText.addTextChangedListener(new MyTextWatcher(holder));
			String ac = list.get(position).getContext();
			// A null or empty text shows as blank; setText here also fires the watcher, which
			// writes the same value back.
			if (ac == null || "".equals(ac)) {
				holder.editText.setText("");
			} else {
				holder.editText.setText(ac.toString());
			}
			holder.editText.clearFocus();
			if (index != -1 && index == position) {
				holder.editText.requestFocus();
			}

			// The icon only shows whether a path is set; it does not check that the file exists.
			if (!list.get(position).getImagePath().equals("")) {
				holder.imageView.setBackgroundResource(R.drawable.pic);
			} else {
				holder.imageView.setBackgroundResource(R.drawable.pic_hui);
			}

			holder.imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Hides the soft keyboard before the picker popup appears, so it is not
					// covered.
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

					boolean isOpen = imm.isActive();
					// isOpen若返回true，则表示输入法打开
					if (isOpen && getCurrentFocus() != null) {
						((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(
										getCurrentFocus().getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
					}

					// 数据回传传标签
					tag = position;
					// tag is set first, so whichever result onActivityResult later receives is
					// written into this row.
					menuWindow = new SelectPicPopupWindow(MyAddVoteActivity.this,
							list.get(position), position);
					menuWindow.showAtLocation(
							(View) findViewById(R.id.addview),
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			});

			holder.delBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					final Dialog dialog = new Dialog(MyAddVoteActivity.this,
							R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					// The dialog offers two outcomes: checked deletes the whole option, unchecked
					// only clears its picture.
					checkboxflg = false;

					final CheckBox checkBox = (CheckBox) dialog
							.findViewById(R.id.checkBox1);
					TextView textview = (TextView) dialog
							.findViewById(R.id.title);
					textview.setText("删除图片");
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
							if (checkboxflg) {
								checkboxflg = false;
								deleteItem(position);
							} else {
								// Clearing the path back to "" returns the row to the grey icon
								// and to text-only validation if no other option has an image.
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
			return convertView;
		}

		class VoteHolder {
			public TextView textView;
			public EditText editText;
			public ImageView imageView;
			public Button delBtn;
		}

		/**
		 * Copies each edit back into the bean at the row position held in the EditText tag, so
		 * list always holds the current option texts for submit.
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
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both branches store the text; an empty edit stores "", which the submit checks
				// treat as missing.
				if (s != null && !"".equals(s.toString())) {
					int position = (Integer) mHolder.editText.getTag();// 得到开始设置好的tag
					list.get(position).setContext(s.toString());
				} else {
					int position = (Integer) mHolder.editText.getTag();// 得到开始设置好的tag
					list.get(position).setContext("");
				}
			}
		}
	}

	/**
	 * Receives the response to the text-only submit. The spinner opens in the constructor, and
	 * whichever callback runs closes it.
	 */
	public class VoteListener implements HttpCallback<String> {
		ProgressDialog pdialog;

		public VoteListener(Context context) {
			pdialog = new ProgressDialog(context);
			pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pdialog.setMessage("正在上传，请稍候……");
			pdialog.show();
		}

		@Override
		public String onLoad(byte[] data) {
			Log.i("xqw", new String(data));
			// Once the activity is finishing, no toast or navigation is attempted.
			if (MyAddVoteActivity.this.isFinishing()) {
				return "";
			}
			try {
				pdialog.dismiss();

				String jsonStr = new String(data);
				jsonStr = StringUtil.replaceBlank(jsonStr);
				// After blanks are stripped by replaceBlank, an empty response does nothing beyond
				// dismissing the spinner.
				if (!StringUtil.isEmpty(jsonStr)) {
					JSONObject json = new JSONObject(jsonStr);
					int code = json.getInt("code");
					// A code of 0 means the vote was created; any other code shows the server's
					// errorInfo.
					if (code == 0) {
						Toast.makeText(MyAddVoteActivity.this, "上传成功",
								Toast.LENGTH_SHORT).show();
						Bundle bun = new Bundle();
						bun.putInt("userStatus", 3);
						goActivity(bun, MyAddVoteActivity.this,
								MyVoteListActivity.class);
						finish();
					} else {
						// getString throws if errorInfo is absent; the catch below logs it and no
						// toast appears.
						String errorInfo = json.getString("errorInfo");
						Toast.makeText(MyAddVoteActivity.this, errorInfo,
								Toast.LENGTH_SHORT).show();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("xqw", "上传异常：", e);
			}

			// The returned string is always empty; all handling happens inside this method.
			return "";
		}

		@Override
		public void onLoadFail() {
			if (MyAddVoteActivity.this.isFinishing()) {
				return;
			}
			// The failure message comes from the info002 string resource.
			Toast.makeText(MyAddVoteActivity.this,
					MyAddVoteActivity.this.getText(R.string.info002),
					Toast.LENGTH_SHORT).show();
			pdialog.dismiss();
		}

		@Override
		public void onUnLoad(String arg0) {
			pdialog.dismiss();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng session and page tracking; the page name must match the one passed to onPageStart
		// in onResume.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("MyAddVoteActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("MyAddVoteActivity");
	}
}
