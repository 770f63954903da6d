/*
 * Lets a user build a single-choice question from a title and option rows, each row holding text
 * and an optional picture, and post it to the server. The option rows live in list, which the
 * inner adapter renders and writes back into: text through a TextWatcher keyed by the EditText
 * tag, and pictures through tag. When a row's image is tapped, tag records that row's index, and
 * onActivityResult later attaches the saved picture path to that row. On submit, the title and
 * every row are checked, then packed into one JSON object with pictures Base64-encoded and posted
 * with FinalHttp. The callback dismisses the progress dialog, re-enables the submit button and
 * finishes the screen on code "1".
 */
package com.lordanix.xqw;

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
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

/**
 * 添加问卷题Activity（单选）
 */
public class QuestionsRadioActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Back control; its click only calls finish().
	 */
	private LinearLayout questionsradio_recommand_more;
	/** 添加用的View */
	private View footView;
	/** 选项按钮 */
	private Button button_xuanxiang;
	/** 发布按钮 */
	private Button button_submit;
	// 题干编辑框
	private EditText question_editTextTitle;
	// 选项显示框
	private ListView question_listView;
	// 选项个数
	private int count = 2;
	// 外部ID
	private String subjectId;
	// 类型
	private static String QuestionType = "danxuan";
	private static String URI = "api/createMyQuestion?apiKey=#&method=#&userId=#";
	// 用户ID
	private String userId;
	// 删除确认flg
	private boolean checkboxflg = false;
	/**
	 * Created anew on each image tap, for the row at that position.
	 */
	private SelectPicPopupWindow menuWindow;

	// 调用照相机
	private static final int CAMERA = 0;
	// 相册参数
	private static final int TAKE_PICTURE = 1;
	// 选项去缩放比例
	private static final int SCALE = 5;
	/**
	 * Rows backing the adapter; a row's index here is its list position, the value kept in
	 * EditText tags and in tag, and its order in the posted items array.
	 */
	private List<AddVoteBean> list;
	private AddVoteListAdapter adapter;
	private Bundle bundle;
	/**
	 * Index of the row whose picture is being chosen; set on image tap and read in
	 * onActivityResult to name the file and pick the row to update.
	 */
	private int tag = 0;

	/**
	 * list is filled before initView because the adapter reads it in getCount. userId falls back
	 * to "" and subjectId stays null when the extra is absent; either is sent as is.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsradio);
		// 设置默认数据
		setListDataInit();
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._userid).toString(), "");
		bundle = getIntent().getExtras();
		if (null != bundle) {
			if (bundle.containsKey("subjectId")) {
				subjectId = bundle.getString("subjectId");
			}
		}
		// 初始化页面
		initView();
	}

	/**
	 * 设置list源
	 */
	private void setListDataInit() {
		// Seeds two blank rows labelled A and B, matching count's starting value of 2.
		list = new ArrayList<AddVoteBean>();
		AddVoteBean votebean = new AddVoteBean();
		votebean.setOptions("A");
		votebean.setContext("");
		votebean.setImagePath("");
		list.add(votebean);
		AddVoteBean vote = new AddVoteBean();
		vote.setOptions("B");
		vote.setContext("");
		vote.setImagePath("");
		list.add(vote);
	}

	/**
	 * The footer holding the add-option and submit buttons is inflated here; its buttons share
	 * onClick with the back control.
	 */
	private void initView() {
		questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		footView = this.getLayoutInflater().inflate(
				R.layout.questionsfoot_first, null);
		button_xuanxiang = (Button) footView.findViewById(R.id.button_xuanxiang);
		button_submit = (Button) footView.findViewById(R.id.button_submit);
		button_xuanxiang.setOnClickListener(this);
		button_submit.setOnClickListener(this);
		question_editTextTitle = (EditText) findViewById(R.id.question_editTextTitle);
		question_listView = (ListView) findViewById(R.id.question_listView);
		question_listView.setDivider(null);
		// The footer is added before setAdapter, which older platform versions require for footers
		// to show.
		question_listView.addFooterView(footView);
		// 新的选项
		adapter = new AddVoteListAdapter(this);
		question_listView.setAdapter(adapter);

		// Called again after each added row in onClick.
		SysUtil.autoSetListViewHeight(question_listView);
		// Makes the picture folders that onActivityResult reads from and saves into.
		createFile();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.questionsradio_recommand_more:
			finish();
			break;
		// 集合添加
		case R.id.button_xuanxiang:
			// count starts at 2 and grows by one per added row, so at count 13 one more row is
			// allowed, giving 14; after that only the toast shows.
			if (count < 14) {
				AddVoteBean vote = new AddVoteBean();
				vote.setOptions("");
				vote.setContext("");
				vote.setImagePath("");
				list.add(vote);
				count++;
			} else {
				Toast.makeText(QuestionsRadioActivity.this, "最多支持14个选项",
						Toast.LENGTH_SHORT).show();
			}
			// Runs on both branches, so the list refreshes even when no row was added.
			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		// 问卷发布
		case R.id.button_submit:
			// 问卷题目
			if (!question_editTextTitle.getText().toString().equals("")
					&& question_editTextTitle.getText().toString().length() <= 200) {
				boolean flag = false;
				// Every row is checked, so a single blank option text blocks the whole submission.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getContext().equals("")) {
						// 提示输入内容
						flag = true;
					}
				}
				if (flag) {
					Toast.makeText(QuestionsRadioActivity.this, "请输入选项内容",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (list == null || list.size() < 2) {
						Toast.makeText(QuestionsRadioActivity.this, "选项最少为2个",
								Toast.LENGTH_SHORT).show();
					} else {
						// 显示提交进度框
						final ProgressDialog pdialog = new ProgressDialog(
								QuestionsRadioActivity.this);
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setMessage("正在提交，请稍候……");

						// The button stays unclickable until onSuccess or onFailure turns it back
						// on, so repeat taps during a request do nothing.
						pdialog.show();
						// 设置按钮不可用
						button_submit.setClickable(false);
						// 发送http请求
						AjaxParams params = new AjaxParams();
						// 创建JSON数据
						JSONArray array = new JSONArray();
						JSONObject object = new JSONObject();
						try {
							object.put("title", question_editTextTitle.getText()
									.toString());
							// Each row becomes {itemName, imagePath, img}; a picture is read only
							// if its path is non-empty and the file exists, otherwise both picture
							// fields are "".
							for (int i = 0; i < list.size(); i++) {
								try {
									JSONObject obj = new JSONObject();
									AddVoteBean vot = list.get(i);
									String stby = "";
									if (vot.getImagePath() != null
											&& vot.getImagePath().length() > 0
											&& new File(vot.getImagePath()).exists()) {
										// 从图片路径读取bitmap
										Bitmap bitmap = BitmapFactory
												.decodeStream(new FileInputStream(
														vot.getImagePath()));
										// byte构造函数
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										// 判断图片
										if (bitmap != null) {
											// PNG is lossless, so the quality argument 90 has no
											// effect on the output.
											bitmap.compress(
													Bitmap.CompressFormat.PNG,
													90, baos);
											// 将bitmap字节流编写到byte数组中
											byte[] by = baos.toByteArray();
											if (by != null) {
												stby = Base64.encodeBytes(by);
											}
										}
										obj.put("itemName", vot.getContext());
										// The server gets a name built from the index, not the
										// local path; for example, row 2 sends "2image.png".
										obj.put("imagePath", i + "image.png");
										obj.put("img", stby);
									} else {
										obj.put("itemName", vot.getContext());
										obj.put("imagePath", "");
										obj.put("img", "");
									}
									array.put(obj);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
							object.put("items", array);

							// The whole question travels as one JSON string under the key
							// "jeason".
							params.put("jeason", object.toString());
							params.put("apiKey",
									"YOUR_API_KEY");
							params.put("method",
									QuestionsRadioActivity.this.QuestionType);
							params.put("userId", userId);
							params.put("subjectId", subjectId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						FinalHttp fh = new FinalHttp();
						fh.post(Constants.DOMAIN + "api/createMyQuestion", params,
								new AjaxCallBack<String>() {
									// 开始
									public void onStart() {
										super.onStart();
									}

									// 加载
									public void onLoading(long count,
											long current) {
										super.onLoading(count, current);

									}

									// 成功
									public void onSuccess(String t) {
										super.onSuccess(t);
										// 接收字符串json是由Controller解析Error码出错信息。取出QuestionsRadioResponse
										QuestionsRadioResponse radioResponse = JsonController
												.getInstance()
												.getQuestionsRadioResponse(t);
										// 消除提交进度框
										if (pdialog != null && pdialog.isShowing()) {
											pdialog.dismiss();
										}
										// 设置按钮可用
										button_submit.setClickable(true);
										// Code "1" shows the server message and closes the screen;
										// any other code shows the message and keeps the form for
										// editing.
										if (radioResponse != null) {
											// success
											if (radioResponse.getCode().equals(
													"1")) {
												showShortToast(radioResponse
														.getErrorInfo());
												finish();
											} else {
												// 解析失败
												showShortToast(radioResponse
														.getErrorInfo());
											}
										}
									}

									// 失败
									public void onFailure(Throwable t,
											int errorNo, String strMsg) {
										// Network or HTTP failure: same cleanup as success, then
										// the generic info001 message.
										super.onFailure(t, errorNo, strMsg);

										// 消除提交进度框
										if (pdialog != null && pdialog.isShowing()) {
											pdialog.dismiss();
										}
										// 设置按钮可用
										button_submit.setClickable(true);
										showShortToast(R.string.info001);
									}
								});

					}

				}
			} else {
				Toast.makeText(QuestionsRadioActivity.this, "题干内容字数0-200字",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads and changes the outer list directly, so adapter positions are list indices.
	 */
	class AddVoteListAdapter extends BaseAdapter {
		public LayoutInflater flater;
		/**
		 * -1 means no row should take focus; getView requests focus only for a row equal to this
		 * value.
		 */
		private Integer index = -1;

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

		// 删除
		public void deleteItem(int position) {
			list.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			VoteHolder holder;
			// Views are recycled: the holder is stored on the row view, and the EditText tag is
			// reset to the current position on both branches so text edits land in the right row.
			if (convertView == null) {
				holder = new VoteHolder();
				// 关联容器
				convertView = flater.inflate(R.layout.addquestionlistinfo,
						null);
				// 整个赋值
				holder.question_editText = (EditText) convertView
						.findViewById(R.id.question_editText);
				holder.question_imageView = (ImageView) convertView
						.findViewById(R.id.question_imageView);
				holder.question_button = (Button) convertView
						.findViewById(R.id.question_button);
				// 关键设置标签
				holder.question_editText.setTag(position);
				convertView.setTag(holder);
			} else {
				// 如果不空
				holder = (VoteHolder) convertView.getTag();
				holder.question_editText.setTag(position);
			}
			// Watchers read the EditText tag when text changes, not when they are created, so they
			// write to whichever position the view was last bound to.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(
					holder));

			String content = list.get(position).context;

			if (null != content && !"".equals(content)) {

				// setText fires the attached watchers, which store the same text back into the
				// row.
				holder.question_editText.setText(content.toString());
			} else {
				holder.question_editText.setText("");
			}
			holder.question_editText.clearFocus();

			// 设置焦点
			if (index != -1 && index == position) {
				holder.question_editText.requestFocus();
			}
			// 按钮
			if (!list.get(position).imagePath.equals("")) {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_lan);
			} else {
				holder.question_imageView
						.setBackgroundResource(R.drawable.question_hui);
			}
			holder.question_imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// 如果已经开启则关闭
					boolean open = im.isActive();
					// Checks getCurrentFocus for null first, because getWindowToken is called on
					// its result.
					if (open && getCurrentFocus() != null) {
						((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
								.hideSoftInputFromWindow(
										QuestionsRadioActivity.this
												.getCurrentFocus()
												.getWindowToken(),
										InputMethodManager.HIDE_NOT_ALWAYS);
					}
					// Set before the popup opens so the chosen picture can be matched to this row
					// when the result returns.
					tag = position;
					// 显示弹出菜单
					menuWindow = new SelectPicPopupWindow(
							QuestionsRadioActivity.this, list.get(position),
							position);// 每个选项
					// 显示窗口
					menuWindow.showAtLocation(
							QuestionsRadioActivity.this
									.findViewById(R.id.addview), Gravity.BOTTOM
									| Gravity.CENTER_HORIZONTAL, 0, 0);
				}

			});
			holder.question_button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Confirm dialog: ticking the checkbox makes OK remove the whole row; leaving
					// it unticked only clears the row's picture path.
					final Dialog dialog = new Dialog(
							QuestionsRadioActivity.this, R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					CheckBox cb = (CheckBox) dialog
							.findViewById(R.id.checkBox1);
					TextView text = (TextView) dialog.findViewById(R.id.title);
					text.setText("删除图片");
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							checkboxflg = isChecked;
						}
					});
					Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
					okBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// 勾选时删除整个选项，否则只清除图片
							if (checkboxflg) {
								checkboxflg = false;
								// position is the value captured when this row view was bound.
								deleteItem(position);
							} else {
								list.get(position).setImagePath("");
								notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
					Button celBtn = (Button) dialog.findViewById(R.id.cel_btn);
					celBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					// Resets the shared flag before showing, so a tick left from an earlier dialog
					// does not carry over.
					checkboxflg = false;
					// 显示对话框
					dialog.show();

				}
			});
			return convertView;
		}

		/**
		 * Caches the three child views of a row so recycled views skip findViewById.
		 */
		class VoteHolder {
			public EditText question_editText;
			public ImageView question_imageView;
			public Button question_button;
		}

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
				// Empty or null text is stored as "", which the submit check treats as a missing
				// option.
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

	// 创建选项图片的存储目录
	private void createFile() {
		// 如果有sdcard
		if (sdFile()) {
			// addvote is where the CAMERA branch looks for tag+"image.jpg"; addcompression is
			// where scaled or copied pictures are saved.
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/" + "xqw/addvote");
			if (!file.exists()) {
				file.mkdirs();
			}
			File file2 = new File(Environment.getExternalStorageDirectory()
					+ "/" + "xqw/addcompression");
			if (!file2.exists()) {
				file2.mkdirs();
			}
		} else {
			// When storage is not mounted, no folders are made and only a toast is shown.
			Toast.makeText(QuestionsRadioActivity.this, "请插入SD卡",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 判断sdcard是否被挂载
	 */
	private boolean sdFile() {
		// True only when external storage state equals MEDIA_MOUNTED.
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			// Row index plus current milliseconds, for example "3image" followed by the time, so
			// repeated picks for one row get distinct names.
			String fileName = tag + "image" + System.currentTimeMillis();

			switch (requestCode) {
			case CAMERA:
				// Camera result: decodes tag+"image.jpg" from xqw/addvote; if decoding yields
				// null, it breaks out and leaves the row unchanged.
				Bitmap bmap = BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/"
						+ "xqw/addvote/" + tag + "image.jpg");
				if (bmap == null) {
					break;
				}
				// SCALE 5 shrinks each side fivefold, for example 4000x3000 to 800x600; the
				// full-size bitmap is recycled once the smaller copy exists.
				Bitmap newBitmap = ImageTools.zoomBitmap(bmap, bmap.getWidth() / SCALE,
						bmap.getHeight() / SCALE);
				bmap.recycle();
				ImageTools.savePhotoToSDCard(newBitmap, Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/" + "xqw/addcompression", fileName);
				// The stored path assumes savePhotoToSDCard writes <fileName> with a .png
				// extension under addcompression.
				list.get(tag).setImagePath(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/" + "xqw/addcompression/" + fileName + ".png");

				adapter.notifyDataSetChanged();

				break;
			// Album result: the picked image is loaded through the ContentResolver from the
			// returned Uri.
			case TAKE_PICTURE:
				if (intent != null) {
					double mid = 0;
					// 转换后的byte
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// 获取ContentResolver
					ContentResolver cr = getContentResolver();
					// 获得指定资源的Uri(相册)
					Uri imageUri = intent.getData();
					Bitmap phootBitmap = null;
					try {
						phootBitmap = MediaStore.Images.Media.getBitmap(cr, imageUri);
						if (phootBitmap != null) {

							phootBitmap.compress(Bitmap.CompressFormat.JPEG,
									100, baos);
							byte[] bt1 = baos.toByteArray();
							// Integer division gives whole kilobytes: 409,600 bytes gives 400 and
							// is saved unscaled, while 410,624 bytes gives 401 and is shrunk by
							// SCALE first.
							mid = (bt1.length) / 1024;
							// 超过400KB左右时缩小后保存
							if (mid > 400) {
								newBitmap = ImageTools.zoomBitmap(phootBitmap,
										phootBitmap.getWidth() / SCALE,
										phootBitmap.getHeight() / SCALE);
								phootBitmap.recycle();
								ImageTools
										.savePhotoToSDCard(
												newBitmap,
												Environment
														.getExternalStorageDirectory()
														.getAbsolutePath()
														+ "/"
														+ "xqw/addcompression",
												fileName);
							} else {
								ImageTools
										.savePhotoToSDCard(
												phootBitmap,
												Environment
														.getExternalStorageDirectory()
														.getAbsolutePath()
														+ "/"
														+ "xqw/addcompression",
												fileName);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The path is set after the try whether or not a file was saved; at submit, a
					// missing file makes that row send empty picture fields.
					list.get(tag).setImagePath(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/"
									+ "xqw/addcompression/" + fileName + ".png");
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}

		}

	}
}
