/*
 * Builds a matrix question from a title and two editable option lists, then posts it to the
 * server. list_heng supplies the rows and list_zong the columns. Each list starts with two entries
 * and is shown by its own adapter, whose EditText watchers copy typed text back into the list
 * entries. Footer buttons add entries, and a per-row button opens a dialog that either removes the
 * row or clears its image path. Submit validates both lists, encodes any row images as Base64 PNG
 * and sends everything as one JSON string; both adapters share the checkboxflg field for the
 * dialog's checkbox state.
 */
package com.lordanix.xqw;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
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

public class QuestionsMatrixActivity extends BaseActivity implements View.OnClickListener{
	 private static final int                 CAMERA = 0;
	 private static final int                 TAKE_PICTURE = 1;
	 private ListView                         question_heng_listView,question_zong_listView;
	 private AddVoteListAdapterHeng           adapter_heng;
	 private AddVoteListAdapterZong           adapter_zong;
	 private Button                           button_xuanxiang_heng,button_xuanxiang_zong,button_submit;
	 private EditText                         question_editTextTitle;
	 private List<AddVoteBean>                list_heng,list_zong;
	 /**
	  * Start at 2 to match the two entries made in setListDataInit, and rise by one per
	  * footer-button add; each add is allowed only while its counter is below 14.
	  */
	 private int                              count_heng=2,count_zong=2;//默认有2个选项
	 private int                              tag = 0;
	 /**
	  * Set by the delete dialog's checkbox in either adapter, read by its OK button, and reset to
	  * false by OK (when deleting) and by Cancel.
	  */
	 private boolean                          checkboxflg = false;
	 private View                             footView_heng,footView_zong;
	 private LinearLayout                     questionsradio_recommand_more;
	 private SelectPicPopupWindow             menuWindow;
	 private String   userId;
	 private String   subjectId;	//添加题目所属的subjectid
	 private Bundle   bundle;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_questionsmatrix);
		
		setListDataInit();
		// Reads the user id from the "SZXQWConfig" preferences under a key taken from a string
		// resource, falling back to "" when nothing is stored.
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", this.getText(R.string._userid).toString(), "");
		bundle = this.getIntent().getExtras();
		// subjectId stays null when the intent has no extras or no "subjectId" key, and is then
		// put into the request params as null.
		if(bundle != null){
			if(bundle.containsKey("subjectId")){
				subjectId = bundle.getString("subjectId");
			}
		}
		// Runs after setListDataInit because the adapters built here read list_heng and list_zong
		// as soon as they are attached.
		initView();
	}

	/**
	 * 初始化数据
	 */
	private void setListDataInit() {
		// Seeds each list with entries labelled "A" and "B" with empty text and image path, so
		// both lists meet the two-entry minimum that submit checks.
		list_heng = new ArrayList<AddVoteBean>();
		AddVoteBean addBean_Heng = new AddVoteBean();
		addBean_Heng.setOptions("A");
		addBean_Heng.setContext("");
		addBean_Heng.setImagePath("");
		list_heng.add(addBean_Heng);
		AddVoteBean addBean_Heng1 = new AddVoteBean();
		addBean_Heng1.setOptions("B");
		addBean_Heng1.setContext("");
		addBean_Heng1.setImagePath("");
		list_heng.add(addBean_Heng1);
		
		list_zong = new ArrayList<AddVoteBean>();
		AddVoteBean addBean_Zong = new AddVoteBean();
		addBean_Zong.setOptions("A");
		addBean_Zong.setContext("");
		addBean_Zong.setImagePath("");
		list_zong.add(addBean_Zong);
		AddVoteBean addBean_Zong1 = new AddVoteBean();
		addBean_Zong1.setOptions("B");
		addBean_Zong1.setContext("");
		addBean_Zong1.setImagePath("");
		list_zong.add(addBean_Zong1);
	}

	private void initView(){
		questionsradio_recommand_more = (LinearLayout)findViewById(R.id.questionsradio_recommand_more);
		questionsradio_recommand_more.setOnClickListener(this);
		  
		footView_heng             = getLayoutInflater().inflate(R.layout.questionsfoot_third, null);
		button_xuanxiang_heng     = (Button) footView_heng.findViewById(R.id.button_xuanxiang_heng);
		button_xuanxiang_heng.setOnClickListener(this);
		
		// This footer carries both the column add button and the submit button, so submit is shown
		// below the column list.
		footView_zong = getLayoutInflater().inflate(R.layout.questionsfoot_first, null);
		button_xuanxiang_zong   = (Button) footView_zong.findViewById(R.id.button_xuanxiang);
		button_submit   = (Button) footView_zong.findViewById(R.id.button_submit);
	    
	    button_xuanxiang_zong.setOnClickListener(this);
	    button_submit.setOnClickListener(this);
	    
	    question_editTextTitle = (EditText)findViewById(R.id.question_editTextTitle);
	    
	    
	    question_heng_listView  = (ListView)findViewById(R.id.question_heng_listView);
	    question_heng_listView.setDivider(null);
	    // The footer is added before setAdapter because on older Android releases ListView rejects
	    // addFooterView once an adapter is set.
	    question_heng_listView.addFooterView(footView_heng);
	    adapter_heng = new AddVoteListAdapterHeng(this);
	    question_heng_listView.setAdapter(adapter_heng);
	    SysUtil.autoSetListViewHeight(question_heng_listView);
	    
	    question_zong_listView  = (ListView)findViewById(R.id.question_zong_listView);
	    question_zong_listView.setDivider(null);
	    question_zong_listView.addFooterView(footView_zong);
	    adapter_zong = new AddVoteListAdapterZong(this);
	    question_zong_listView.setAdapter(adapter_zong);
	    SysUtil.autoSetListViewHeight(question_zong_listView);
	}
	
	@Override
	public void onClick(View v) {
		// One handler serves the back layout, both add buttons and submit, and tells them apart by
		// view id.
		switch(v.getId()){
		case R.id.questionsradio_recommand_more:
			finish();
			break;
		//添加纵向选项
		case R.id.button_xuanxiang:
			// Example: with count_zong at 13, a press adds a 14th entry and sets count_zong to 14.
			// The next press fails the check and only shows the limit toast.
			if (count_zong < 14) {
				AddVoteBean addBean1 = new AddVoteBean();
				addBean1.setOptions("");
				addBean1.setContext("");
				addBean1.setImagePath("");
				list_zong.add(addBean1);
				count_zong = count_zong + 1;
			}else {
				Toast.makeText(this, "最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			// Runs in both branches, so the list is refreshed and its height recomputed even when
			// nothing was added.
			adapter_zong.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_zong_listView);
			break;
		case R.id.button_submit:
			// The title must be non-empty and at most 200 characters: 200 passes, while 201 or an
			// empty title gets the length toast.
			if(!question_editTextTitle.getText().toString().equals("") && question_editTextTitle.getText().toString().length()<=200) {
	    		boolean isHeng = false;
				 
				// The flag is set if any entry has empty text, and one blank entry in either list
				// is enough to block submission. The text comes from the adapters' watchers, not
				// from the EditTexts directly.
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
					//让选项最少为2
					if (list_heng != null && list_heng.size()>=2 && list_zong != null && list_zong.size()>=2) {
						// The spinner is shown and submit made unclickable here; both callbacks
						// below dismiss the spinner and make submit clickable again, which stops a
						// second post while one is in flight.
						final ProgressDialog  pdialog=new ProgressDialog(QuestionsMatrixActivity.this);
				    	pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					    pdialog.setMessage("正在提交，请稍候……");
					    pdialog.show();
					    button_submit.setClickable(false);
					    
					    //构建提交到网络的数据
					    AjaxParams params = new AjaxParams();
						try {
						    // Payload shape: title, plus rowItems from list_heng and colItems from
						    // list_zong, each an array of objects holding itemName, imagePath and
						    // img.
						    JSONObject object = new JSONObject();
						    JSONArray array_heng = new JSONArray();
						    JSONArray array_zong = new JSONArray();
						    object.put("title", question_editTextTitle.getText().toString());
						    
						    Bitmap bitmap_compress;
						    for (int i = 0; i < list_heng.size(); i++) {
						    	try {
						    		JSONObject object_item = new JSONObject();
									AddVoteBean bean = list_heng.get(i);
									String str = bean.getImagePath();
									String imgbase64 = "";
									// An image is encoded only if the path is non-null, non-empty
									// and names an existing file. Otherwise the item gets empty
									// imagePath and img.
									if (str!=null && str.length()>0 && new File(str).exists()) {
										bitmap_compress = BitmapFactory.decodeStream(new FileInputStream(bean.getImagePath()));
										ByteArrayOutputStream bao= new ByteArrayOutputStream();
										if (bitmap_compress != null) {
											// Android ignores the quality argument for lossless
											// PNG, so 90 has no effect here.
											bitmap_compress.compress(Bitmap.CompressFormat.PNG, 90, bao);
											byte[] ba = bao.toByteArray();
											if (ba != null) {
												imgbase64 = Base64.encodeBytes(ba);
											}
										}
										object_item.put("itemName", bean.getContext());
										// The server-side image name comes from the row index,
										// e.g. the third entry becomes "2image.png". It is set
										// even when decoding failed and img stayed "".
										object_item.put("imagePath", i+"image.png");
										object_item.put("img",imgbase64);
									} else {
										object_item.put("itemName", bean.getContext());
										object_item.put("imagePath", "");
										object_item.put("img","");
									}
									array_heng.put(object_item);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
						    
						    // Same encoding as the row loop, applied to list_zong. A
						    // FileNotFoundException likewise drops that entry from colItems.
						    for (int i = 0; i < list_zong.size(); i++) {
						    	try {
						    		JSONObject object_item = new JSONObject();
									AddVoteBean bean = list_zong.get(i);
									String str = bean.getImagePath();
									String imgbase64 = "";
									if (str!=null&& str.length()>0 && new File(str).exists()) {
										bitmap_compress = BitmapFactory.decodeStream(new FileInputStream(bean.getImagePath()));
										ByteArrayOutputStream bao= new ByteArrayOutputStream();
										if (bitmap_compress != null) {
											bitmap_compress.compress(Bitmap.CompressFormat.PNG, 90, bao);
											byte[] ba = bao.toByteArray();
											if (ba != null) {
												imgbase64 = Base64.encodeBytes(ba);
											}
										}
										object_item.put("itemName", bean.getContext());
										object_item.put("imagePath", i+"image.png");
										object_item.put("img",imgbase64);
									} else {
										object_item.put("itemName", bean.getContext());
										object_item.put("imagePath", "");
										object_item.put("img","");
									}
									array_zong.put(object_item);
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
							}
						    
						    object.put("rowItems", array_heng);
						    object.put("colItems", array_zong);
						    //请求参数
						    params.put("jeason", object.toString());
						    params.put("apiKey", "YOUR_API_KEY");
						    params.put("method", "juzhen");
						    params.put("userId", userId);
						    //确定添加问题的subject号码
						    params.put("subjectId", subjectId);
						} catch (JSONException e) {
							// A JSONException is only logged, and the post below still goes out
							// with whatever params were put before it.
							e.printStackTrace();
						}
						    
					    FinalHttp fp = new FinalHttp();
					    // The callback runs on the UI thread, so it touches pdialog and
					    // button_submit directly. Both are captured from this click.
					    fp.post(Constants.DOMAIN+"api/createMyQuestion", params, new AjaxCallBack<String>() {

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
								
								// The reply is parsed into a response object. A null result only
								// dismisses the spinner and re-enables submit, with no toast.
								QuestionsRadioResponse questionsRadioResponse = JsonController.getInstance().getQuestionsRadioResponse(t);
                        		if (pdialog != null && pdialog.isShowing()) {
                        			pdialog.dismiss();
                    			}
                        		button_submit.setClickable(true);
                        		// Code "1" means the question was created: the server message is
                        		// shown and the screen closes. Any other code shows the message
                        		// and leaves the form for another try.
                        		if (questionsRadioResponse != null && questionsRadioResponse.getCode().equals("1")) {
                        			showShortToast(questionsRadioResponse.getErrorInfo());
                        			finish();
                        		} else if (questionsRadioResponse != null) {
                        			showShortToast(questionsRadioResponse.getErrorInfo());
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
								// Any network or HTTP failure shows the generic info001 string
								// resource instead of a server message.
								showShortToast(R.string.info001);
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
		case R.id.button_xuanxiang_heng:
			// Row-list counterpart of the column add above, with the same limit of 14 on
			// count_heng.
			if (count_heng < 14) {
			AddVoteBean addBean = new AddVoteBean();
			addBean.setOptions("");
			addBean.setContext("");
			addBean.setImagePath("");
			list_heng.add(addBean);
			count_heng = count_heng + 1;
			}else {
				Toast.makeText(this, "最多支持14个选项", Toast.LENGTH_SHORT).show();
			}
			adapter_heng.notifyDataSetChanged();
			SysUtil.autoSetListViewHeight(question_heng_listView);
			break;
		}
	}

	/**
	 * 创建原图保存路径和压缩图保存路径的文件夹
	 */
	private void createFile() {
		// Both folders are created only when external storage is mounted, and mkdirs runs only for
		// folders not already present; otherwise a toast asks for an SD card.
		if ( sdFile() ) {
			File file = new File(Environment.getExternalStorageDirectory()+"/xqw/addvote");
			if ( !file.exists() ) {
				file.mkdirs();
			} 
			
			File file_compression = new File(Environment.getExternalStorageDirectory()+"/xqw/addcompression");
			if ( !file_compression.exists() ) {
				file_compression.mkdirs();
			} 
		} else {
			Toast.makeText(this, "请插入SD卡", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 判断SD卡是否已挂载
	 * @return
	 */
	private boolean sdFile () {
		// Returns true only when the state equals MEDIA_MOUNTED. Read-only or removed storage
		// gives false.
		String path = Environment.getExternalStorageState();
		if (path.equals(android.os.Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Shows list_heng, one EditText and one delete button per entry. Row text flows from the
	 * EditText into list_heng through MyTextWatcher.
	 */
	class AddVoteListAdapterHeng extends BaseAdapter {
		private Integer index = -1;
		public LayoutInflater flater;// 动态布局映射

		public AddVoteListAdapterHeng(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list_heng.size();
		}

		@Override
		public Object getItem(int position) {
			return list_heng.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Removes the entry and refreshes; later entries move up one position, and the position
		 * tags are reset on the next getView.
		 */
		public void deleteItem(int position) {
			list_heng.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			VoteHolderHeng holder = null;
			// A recycled view reuses its holder, but the EditText tag is always reset to the
			// current position, so the watcher writes into the entry now shown.
			if (view == null) {
				holder = new VoteHolderHeng();
				view = flater.inflate(R.layout.addmatrixquestionlistinfo, null);
				holder.question_editText     = (EditText) view.findViewById(R.id.question_editText);
				holder.question_button       = (Button)view.findViewById(R.id.question_button);
				holder.question_editText.setTag(position);
				view.setTag(holder);
			} else {
				holder = (VoteHolderHeng) view.getTag();
				holder.question_editText.setTag(position);
			}
			
			// A new watcher is attached on every getView call.
			holder.question_editText.addTextChangedListener(new MyTextWatcher(holder));
			String str = list_heng.get(position).context;
			// setText fires the watcher, which writes the same text back into list_heng at the
			// tagged position.
			if (str == null || "".equals(str)) {
				holder.question_editText.setText("");
			} else {
				holder.question_editText.setText(str.toString());
			}
			// Focus is cleared on every bind and requested again only when index matches this
			// row's position.
			holder.question_editText.clearFocus();
			if(index != -1 && index == position){    
		             // 当前行下标与index一致时，手动为EditText设置焦点。  
		            holder.question_editText.requestFocus();  
		     }
			
			//删除题目
			holder.question_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dialog: with the checkbox ticked, OK deletes the whole entry; unticked, OK
					// only clears the entry's image path and keeps its text.
					final Dialog dialog = new Dialog(QuestionsMatrixActivity.this, R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					CheckBox tigle = (CheckBox) dialog.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog.findViewById(R.id.title);
					title.setText("删除");
					tigle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					    checkboxflg=isChecked;
						}
					});
					Button ok = (Button) dialog.findViewById(R.id.ok_btn);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// position is captured from getView when the button listener is set,
							// so it names the entry that was bound to this row.
							if (checkboxflg) {
								checkboxflg=false;
								deleteItem(position);
							} else {
								list_heng.get(position).setImagePath("");
								notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
					Button cel = (Button) dialog.findViewById(R.id.cel_btn);
					cel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel resets checkboxflg, so a ticked box does not carry over into
							// the next dialog from either list.
							checkboxflg=false;
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
			
			return view;
		}

		class VoteHolderHeng {
			public EditText question_editText;
			public Button   question_button;
		}
		
		/**
		 * 为question_editText加一个监听器
		 */
		class MyTextWatcher implements TextWatcher {
			
			private VoteHolderHeng mHolder;
			public MyTextWatcher(VoteHolderHeng holder) {
				mHolder = holder;
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			/**
			 * Empty or null text is stored as "", which the submit check treats as a missing
			 * entry. The row comes from the EditText tag set in getView.
			 */
			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && !"".equals(s.toString())) {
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
	 * Column-list counterpart of AddVoteListAdapterHeng, with the same binding, watcher and delete
	 * dialog, but reading and writing list_zong.
	 */
	class AddVoteListAdapterZong extends BaseAdapter {
		private Integer index = -1;
		public LayoutInflater flater;// 动态布局映射

		public AddVoteListAdapterZong(Context context) {
			flater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list_zong.size();
		}

		@Override
		public Object getItem(int position) {
			return list_zong.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void deleteItem(int position) {
			list_zong.remove(position);
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			VoteHolderZong holder = null;
			if (view == null) {
				holder = new VoteHolderZong();
				view = flater.inflate(R.layout.addmatrixquestionlistinfo, null);
				holder.question_editText     = (EditText) view.findViewById(R.id.question_editText);
				holder.question_button       = (Button)view.findViewById(R.id.question_button);
				holder.question_editText.setTag(position);
				view.setTag(holder);
			} else {
				holder = (VoteHolderZong) view.getTag();
				holder.question_editText.setTag(position);
			}
			
			holder.question_editText.addTextChangedListener(new MyTextWatcher(holder));
			String str = list_zong.get(position).context;
			if (str == null || "".equals(str)) {
				holder.question_editText.setText("");
			} else {
				holder.question_editText.setText(str.toString());
			}
			holder.question_editText.clearFocus();
			if(index != -1 && index == position){    
		             // 当前行下标与index一致时，手动为EditText设置焦点。  
		            holder.question_editText.requestFocus();  
		     }
			
			//删除题目
			holder.question_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Dialog dialog = new Dialog(QuestionsMatrixActivity.this, R.style.theme_dialog);
					dialog.setContentView(R.layout.alldialog);
					CheckBox tigle = (CheckBox) dialog.findViewById(R.id.checkBox1);
					TextView title = (TextView) dialog.findViewById(R.id.title);
					title.setText("删除");
					tigle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					    checkboxflg=isChecked;
						}
					});
					Button ok = (Button) dialog.findViewById(R.id.ok_btn);
					ok.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// checkboxflg is shared with the row adapter's dialog, and only one
							// dialog is shown at a time.
							if (checkboxflg) {
								checkboxflg=false;
								deleteItem(position);
							} else {
								list_zong.get(position).setImagePath("");
								notifyDataSetChanged();
							}
							dialog.dismiss();
						}
					});
					Button cel = (Button) dialog.findViewById(R.id.cel_btn);
					cel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							checkboxflg=false;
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
			public Button   question_button;
		}
		
		/**
		 * 为question_editText加一个监听器
		 */
		class MyTextWatcher implements TextWatcher {
			
			private VoteHolderZong mHolder;
			public MyTextWatcher(VoteHolderZong holder) {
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
				// Stores typed text into list_zong at the tagged position, with "" for empty input
				// so the submit check catches it.
				if (s != null && !"".equals(s.toString())) {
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
