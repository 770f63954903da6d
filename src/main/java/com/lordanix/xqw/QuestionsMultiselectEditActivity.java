/*
 * Lets the user edit an existing multiple-choice question. onCreate reads questionId and subjectId
 * from the intent and posts to api/preEditQuestion; the reply fills the title, the limit field and
 * the shared `list` of AddVoteBean options. The inner adapter shows `list`, and its text watchers
 * write typed text back into it. `count` follows the number of options for the 14-option cap.
 * Tapping a row's image records its position in `tag` and opens SelectPicPopupWindow; camera or
 * gallery results come back through onActivityResult, which saves a scaled copy under
 * /xqw/addcompression and stores its path on that option. Submit checks the input, builds a JSON
 * payload with Base64 PNG images and posts it to api/editQuestion, then closes the screen when the
 * code is "1".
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
 * One onClick serves the back area, the add-option button and the submit button, and picks the
 * action by view id.
 */
public class QuestionsMultiselectEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Options in display order. A list index is also the adapter row position, the tag on each
	 * row's EditText and the `tag` used in onActivityResult.
	 */
	private List<AddVoteBean> list = new ArrayList<AddVoteBean>();
	private Button button_xuanxiang, button_submit;
	private EditText question_editTextTitle;
	private ListView question_listView;
	private View footView;
	private EditText count_edittext;
	/**
	 * Request code whose result is read from a fixed camera file in /xqw/addvote, named by `tag`
	 * plus "image.jpg".
	 */
	private static final int CAMERA = 0;
	/**
	 * Request code whose result image comes from the Uri in the returned Intent data.
	 */
	private static final int TAKE_PICTURE = 1;
	/**
	 * Both sides are divided by this, so a 2000x1500 bitmap becomes 400x300.
	 */
	private static final int  SCALE = 5;//照片缩小比例
	/**
	 * Number of options. It is set from the server's item count, raised by the add button up to 14
	 * and lowered by deleteItem.
	 */
	private int count = 0;
	
	private LinearLayout questionsradio_recommand_more;
	
    private String questionId;
    private String subjectId;
    
    private AddVoteListAdapter adapter;
    private String userId;
	
    private Bundle bundle;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsmultiselect);
		// Falls back to an empty string when no user id is stored.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig",getText(R.string._userid).toString(), "");
		
		bundle = getIntent().getExtras();
		// Either extra may be absent, and then its field stays null and is posted that way.
		if (bundle!=null && bundle.containsKey("questionId")) {
			questionId = bundle.getString("questionId");
		}
		if (bundle!=null && bundle.containsKey("subjectId")) {
			subjectId = bundle.getString("subjectId");
		}
		
		// Starts the fetch. initView creates the views and the adapter that the fetch callback
		// writes into.
		setListDataInit();
		initView();
		
	}
	
	/**
	 * Shows a spinner and posts apiKey, userId, subjectId and questionId. On code "1" it copies
	 * the title, limitNum and items into the views and `list`; on any other code it shows
	 * errorInfo; on a network failure it shows info001.
	 */
	private void setListDataInit() {
		final ProgressDialog pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage("正在提交，请稍候……");
		pdialog.show();
		final  AjaxParams params = new AjaxParams();
		String key = "YOUR_API_KEY";
		String userid = userId;
		params.put("apiKey", key);
		params.put("userId", userid);
		params.put("subjectId", subjectId);
		params.put("questionId", questionId);
		FinalHttp finalHttp = new FinalHttp();
		finalHttp.post(Constants.DOMAIN+"api/preEditQuestion", params, new AjaxCallBack<String>() {
					@Override
					public void onStart() {
						// 开始http请求的时候回调
						super.onStart();
					}
					@Override
					public void onLoading(long count, long current) {
						// 当网络请求之间的回调,可以在这里显示进度    
						super.onLoading(count, current);
					}
					@Override
					public void onSuccess(String t) {
						// 当成功获取网络数据是执行
						super.onSuccess(t);
						
						if(pdialog!=null && pdialog.isShowing()){
							pdialog.dismiss();
						}
						
						// If parsing gives null, only the dialog dismissal above takes effect.
						QuestionInfo questionInfo = JsonController.getInstance().getQuestionInfo(t);
						if (null != questionInfo) {
							if (questionInfo.getCode().equals("1")) {
								if (questionInfo.getTitle()!=null && questionInfo.getTitle().length()>0) {
									question_editTextTitle.setText(questionInfo.getTitle());
								}
								if (questionInfo.getLimitNum()!=null && questionInfo.getLimitNum().length()>0) {
									count_edittext.setText(questionInfo.getLimitNum());
								}
								if (questionInfo.getItems()!=null&&questionInfo.getItems().size()>0) {
									// Setting count to the loaded size makes the 14-option cap
									// include these options, so 10 loaded options leave room for 4
									// more.
									count = questionInfo.getItems().size();
									for (int i = 0; i < questionInfo.getItems().size(); i++) {
										QuestionOption option = (QuestionOption) questionInfo.getItems().get(i);
										AddVoteBean  addBean = new AddVoteBean();
										addBean.setOptions("");
										addBean.setContext(option.getItemName());
										// The server's img value is stored as the path. At submit
										// only paths under /xqw/addcompression that exist are
										// uploaded, so this value goes back with empty imagePath
										// and img.
										addBean.setImagePath(option.getImg());
										list.add(addBean);
									}
								}
								adapter.notifyDataSetChanged();
								// Recomputes the ListView height for the new row count. Every
								// change to the number of rows repeats this.
								SysUtil.autoSetListViewHeight(question_listView);
							} else { 
								showShortToast(questionInfo.getErrorInfo());
							}
						}
						
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// 访问网络失败时调用
						super.onFailure(t, errorNo, strMsg);

						if(pdialog!=null && pdialog.isShowing()){
							pdialog.dismiss();
						}
						
						showShortToast(R.string.info001);
					}
				});
	}
	
/**
 * The footer holds the add and submit buttons and the limit field. It is added before setAdapter,
 * which older Android versions require for footers.
 */
private void initView() {
	questionsradio_recommand_more = (LinearLayout) findViewById(R.id.questionsradio_recommand_more);
	questionsradio_recommand_more.setOnClickListener(this);
	
	footView = getLayoutInflater().inflate(R.layout.questionsfoot_second,null);
	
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
	// Creates the folders that onActivityResult reads from and writes to.
	createFile();
}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.questionsradio_recommand_more:
			finish();
			break;
        case R.id.button_xuanxiang:
        	// With count at 13 a 14th blank option is added; at 14 a toast is shown. The refresh
        	// below runs in both cases.
        	if(count<14){
        		AddVoteBean obj = new AddVoteBean();
    			obj.setOptions("");
    			obj.setContext("");
    			obj.setImagePath("");
    			list.add(obj);
    			count++;
        	}else{
        		Toast.makeText(this,"最多支持14个选项",Toast.LENGTH_SHORT).show();
        	}
			adapter.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_listView);
			break;
		case R.id.button_submit:
			// Checks run in order and each failure shows a toast and breaks out of the switch:
			// title not empty, no option with empty text, limit field filled, at least 2 options,
			// then a positive limit no larger than the option count.
			if(!question_editTextTitle.getText().toString().equals("")){
				boolean flag = false;
				for(int i=0;i<list.size();i++){
					if(list.get(i).getContext().equals("")){
					   flag =true;
					   break;
					}
				}
				if(!flag){
					
					//txt内容
					final  String count_textStr=count_edittext.getText().toString();
					if (null == count_textStr || count_textStr.length() < 1) {
						Toast.makeText(this, "请输入选项数", Toast.LENGTH_SHORT).show();
						break;
					} else {
						
						if (null == list || list.size() < 2) {
							Toast.makeText(this, "选项最少为2个",
									Toast.LENGTH_SHORT).show();
							break;
						}

						// The pattern needs a first digit from 1 to 9, so "3" passes and "0" or
						// "03" fail. A limit of 3 with 2 options is rejected by the size check.
						if (count_textStr.matches("^[1-9]+\\d*$")) {
							if (Integer.valueOf(count_textStr) > list.size()) {
								Toast.makeText(this, "最多选择应少于选项数",
										Toast.LENGTH_SHORT).show();
								break;
							}
						} else {
							Toast.makeText(this, "请输入大于0的数", Toast.LENGTH_SHORT)
									.show();
							break;
						}
						
						// The spinner and the unclickable submit button both stay until one of the
						// two callbacks below runs.
						final ProgressDialog pdialog = new ProgressDialog(this);
						pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pdialog.setMessage("正在提交，请稍候……");
						pdialog.show();
						
						//禁用按钮，确保不重复提交
						button_submit.setClickable(false);
						
						final  AjaxParams params = new AjaxParams();
						String key = "YOUR_API_KEY";
				        try {
				        	// Payload is
				        	// {"title","limitNum","items":[{"itemName","imagePath","img"}]},
				        	// serialised into the "jeason" parameter next to method "duoxuan".
				        	JSONArray jarrays = new JSONArray();
				        	JSONObject jobject = new JSONObject();
				        	jobject.put("title",question_editTextTitle.getText().toString());
				        	jobject.put("limitNum", count_textStr);
				        	for (int i = 0; i < list.size(); i++) {
				        		try {
				        			JSONObject jItem = new JSONObject();
				        			String img ="";
				        			AddVoteBean bean = list.get(i);
				        			String imagePath = bean.getImagePath();
				        			if(imagePath!=null && imagePath.length()>0){
				        				// Only files made by onActivityResult in
				        				// /xqw/addcompression that still exist are sent. Each is
				        				// re-encoded as PNG, where the quality value 90 has no
				        				// effect because PNG is lossless.
				        				if(imagePath.indexOf("/xqw/addcompression")!=-1 && new File(imagePath).exists()){
				        					Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(bean.getImagePath()));
				        					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				        					if(bitmap!=null){
				        						bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos); 
				        						byte[] bb = baos.toByteArray(); 
				        						if(bb != null){
				        							// If decoding gives no bitmap, img stays an empty
				        							// string, but itemName and imagePath are still sent.
				        							img = Base64.encodeBytes(bb);
				        						}
				        					}
				        					jItem.put("itemName",bean.getContext());
				        					// Upload name is built from the option index, so the
				        					// third option sends "2image.png".
				        					jItem.put("imagePath",i+"image.png");
				        					jItem.put("img",img );
				        				}else{
				        					jItem.put("itemName",bean.getContext());
				        					jItem.put("imagePath","");
				        					jItem.put("img","");
				        				}
				        			}else{
				        				jItem.put("itemName",bean.getContext());
				        				jItem.put("imagePath","");
				        				jItem.put("img","");
				        			}
				        			jarrays.put(jItem);
				        		} catch (FileNotFoundException e) {
				        			e.printStackTrace();
				        		}
				        	}
				        	jobject.put("items", jarrays);
				        	params.put("jeason", jobject.toString());
				        	params.put("apiKey", key);
				        	params.put("method", "duoxuan");
				        	params.put("userId", userId);
				        	params.put("subjectId", subjectId);
				        	params.put("questionId", questionId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						FinalHttp finalHttp = new FinalHttp();
						finalHttp.post(Constants.DOMAIN+"api/editQuestion", params, new AjaxCallBack<String>() {
									@Override
									public void onStart() {
										// 开始http请求的时候回调
										super.onStart();
									}
									@Override
									public void onLoading(long count, long current) {
										// 当网络请求之间的回调,可以在这里显示进度    
										super.onLoading(count, current);
									}
									@Override
									public void onSuccess(String t) {
										// 当成功获取网络数据是执行
										super.onSuccess(t);
										
		                                // On code "1" it shows the server message and finishes.
		                                // Another code shows errorInfo and leaves the screen open.
		                                // A null response only dismisses the dialog and re-enables
		                                // submit.
		                                QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance().getQuestionsRadioResponse(t);
						                
											if(pdialog!=null && pdialog.isShowing()){
												pdialog.dismiss();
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
										// 访问网络失败时调用
										super.onFailure(t, errorNo, strMsg);
										
										if(pdialog!=null && pdialog.isShowing()){
											pdialog.dismiss();
										}
										
										button_submit.setClickable(true);
										
										showShortToast(R.string.info001);
									}
								});
						
					}
				}else{
					Toast.makeText(this, "请输入选项内容", Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(this, "请输入标题",
						Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Needs mounted external storage. addvote holds the raw camera file and addcompression holds
	 * the scaled copies whose paths are uploaded.
	 */
	private void createFile(){
		if(sdFile()){
			File destDir = new File(Environment.getExternalStorageDirectory()+"/xqw/addvote");
			if (!destDir.exists()) {
				destDir.mkdirs();
			}
			
			File destDir2 = new File(Environment.getExternalStorageDirectory()+"/xqw/addcompression");
			if (!destDir2.exists()) {
				destDir2.mkdirs();
			}
		}else{
			Toast.makeText(this,"请插入SD卡",Toast.LENGTH_SHORT).show();
		}
	}
	
	private boolean sdFile(){
		// True only when the state equals MEDIA_MOUNTED; a read-only mount counts as unavailable.
		String cardMounted = Environment.getExternalStorageState();
		return cardMounted.equals(Environment.MEDIA_MOUNTED);
	}
	
	/********************图片获取**********************/
	private SelectPicPopupWindow menuWindow;
	/**
	 * Position of the row whose image is being chosen. The image click handler sets it before the
	 * picker opens, and onActivityResult uses it to pick the list entry and the camera file name.
	 */
	private int tag = 0;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Unique per result, so row 2 gives "2image" followed by the current milliseconds. The
			// stored path adds ".png" to this name.
			String fileName = tag + "image" + System.currentTimeMillis();
			switch (requestCode) {
			case CAMERA: {
				// If the camera file is missing or cannot be decoded, the break leaves the
				// option's path unchanged.
				Bitmap bitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + "/xqw/addvote/" + tag +"image.jpg");
				if (bitmap == null) {
					break;
				}
				// The scaled copy is made first, then the full-size bitmap is recycled to free its
				// memory.
				Bitmap karBitmap = ImageTools.zoomBitmap(bitmap,bitmap.getWidth() / SCALE, bitmap.getHeight() / SCALE);
				bitmap.recycle();
				ImageTools.savePhotoToSDCard(karBitmap, Environment.getExternalStorageDirectory()+"/xqw/addcompression",fileName);
				
				list.get(tag).setImagePath(Environment.getExternalStorageDirectory()+"/xqw/addcompression/" + fileName + ".png");
				adapter.notifyDataSetChanged();
				break;
			}

			case TAKE_PICTURE:
				if (data != null) {
					Bitmap photo = null;
					// Threshold in kilobytes. Integer division floors the size, so a 512000-byte
					// JPEG counts as 500, goes over 400 and is scaled by SCALE; a 300 KB image is
					// saved as is.
					double maxSize = 400.00;
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					ContentResolver resolver = getContentResolver();
					Uri originalUri = data.getData(); // 获得图片的uri
					try {
						photo = MediaStore.Images.Media.getBitmap(resolver,originalUri);
						if(photo!=null){
							photo.compress(Bitmap.CompressFormat.JPEG, 100, baos); 
							byte[] bb = baos.toByteArray();
							double length = bb.length/1024;
							if(length>maxSize){
								Bitmap bitmap = ImageTools.zoomBitmap(photo,photo.getWidth() / SCALE, photo.getHeight() / SCALE);
								photo.recycle();
								
								ImageTools.savePhotoToSDCard(bitmap, Environment.getExternalStorageDirectory()+"/xqw/addcompression",fileName);
							}else{
								ImageTools.savePhotoToSDCard(photo, Environment.getExternalStorageDirectory()+"/xqw/addcompression",fileName);
							}
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The path is recorded for row `tag` and the adapter refreshes, which turns
					// that row's image indicator to question_lan.
					list.get(tag).setImagePath(Environment.getExternalStorageDirectory()+"/xqw/addcompression/" + fileName + ".png");
					adapter.notifyDataSetChanged();
				}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * Binds each entry of the activity's `list` to a row with a text field, an image toggle and a
	 * remove button. `index` is compared with the position to decide whether a row's text field
	 * asks for focus.
	 */
	class AddVoteListAdapter extends BaseAdapter {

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
		 * Lowering count frees a slot under the 14-option cap. notifyDataSetChanged redraws the
		 * rows so positions and EditText tags shift down past the removed one.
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
				convertView = flater.inflate(R.layout.addquestionlistinfo,null);
				holder.question_editText = (EditText) convertView.findViewById(R.id.question_editText);
				holder.question_imageView = (ImageView) convertView.findViewById(R.id.question_imageView);
				holder.question_button = (Button) convertView.findViewById(R.id.question_button);
				// The position tag is refreshed on every bind, including recycled views, so a
				// watcher always writes to the row the view currently shows.
				holder.question_editText.setTag(position);
				convertView.setTag(holder);
			} else {
				holder = (VoteHolder) convertView.getTag();
				holder.question_editText.setTag(position);
			}

			// A watcher is attached on every bind. Each reads the position from the tag when text
			// changes, so setText below writes the same text back to that entry.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(holder));
			String itemText = list.get(position).context;
			if (itemText != null && !"".equals(itemText)) {
				holder.question_editText.setText(itemText.toString());
			} else {
				holder.question_editText.setText("");
			}
			holder.question_editText.clearFocus();

			if (index != -1 && index == position) {
				holder.question_editText.requestFocus();
			}

			// question_lan marks an option with an image path and question_hui one without.
			if (!list.get(position).imagePath.equals("")) {
				holder.question_imageView.setBackgroundResource(R.drawable.question_lan);
			} else {
				holder.question_imageView.setBackgroundResource(R.drawable.question_hui);
			}

			holder.question_imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the soft keyboard, if it is open and a view has focus, before the
					// popup is shown at the bottom of R.id.addview.
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					boolean isOpen = imm.isActive();
					if (isOpen && getCurrentFocus() != null) {
						imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
					}

					// Saved so that onActivityResult can attach the chosen image to this row.
					tag = position;
					menuWindow = new SelectPicPopupWindow(QuestionsMultiselectEditActivity.this,list.get(position), position);
					menuWindow.showAtLocation(findViewById(R.id.addview),Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,0);
				}
				
			});
			
			holder.question_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// If checkBox1 is ticked, OK removes the whole option; if not, OK only clears
					// its image path. Cancel closes the dialog and resets the flag.
					final Dialog dialog = new Dialog(QuestionsMultiselectEditActivity.this, R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);

					CheckBox checkBox1 = (CheckBox) dialog.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog.findViewById(R.id.title);
					title.setText("删除图片");
					
					checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							checkboxflg = isChecked;
						}
					});

					Button ok_btn = (Button) dialog.findViewById(R.id.ok_btn);
					ok_btn.setOnClickListener(new View.OnClickListener() {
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
		 * Caches a row's three views in the convertView tag so recycled rows skip findViewById.
		 */
		class VoteHolder {
			public EditText question_editText;
			public ImageView question_imageView;
			public Button question_button;
		}

		/**
		 * Copies edited text into the AddVoteBean at the position held in the EditText tag; empty
		 * or null text is stored as "".
		 */
		class MyTextWatcher implements TextWatcher {
			private VoteHolder mHolder;

			public MyTextWatcher(VoteHolder holder) {
				mHolder = holder;
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || "".equals(s.toString())) {
					int pos = (Integer) mHolder.question_editText.getTag();
					list.get(pos).setContext("");
				} else {
					int pos = (Integer) mHolder.question_editText.getTag();
					list.get(pos).setContext(s.toString());
				}
			}
		}

	}
	
	/**
	 * Shared by every delete dialog. It is reset after a delete and on cancel so the next dialog
	 * starts with the box counted as unticked.
	 */
	private boolean checkboxflg = false;//判断checkbox是否选中
}
