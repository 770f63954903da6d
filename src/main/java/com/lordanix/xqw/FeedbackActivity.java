/*
 * Feedback screen that collects a message, a feedback type from a radio group and images picked
 * from the gallery, then uploads them all in one multipart POST. pList backs the image grid: an
 * entry whose "filePath" is a String is a saved image path, and an entry holding the Integer
 * drawable id is the add tile. Tapping the add tile opens the gallery picker; onActivityResult
 * resolves the picked file's path, and getFile rescales it, saves it and appends it while keeping
 * the add tile last. subMitTask reads pList, the tag field and userId at submit time, and closes
 * the screen when the server answers with code "0".
 */
package com.lordanix.xqw;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lordanix.xqw.adatpter.UpWorkPicListAdapter;
import com.lordanix.xqw.afinalhttp.AjaxCallBack;
import com.lordanix.xqw.afinalhttp.AjaxParams;
import com.lordanix.xqw.afinalhttp.FinalHttp;
import com.lordanix.xqw.image.BitmapUtils;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.ImageTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.widget.MyGridview;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity implements UpWorkPicListAdapter.RemoveOnClickListener {

	/**
	 * Feedback type sent as the "type" parameter; initData sets it to "1", and after that it takes
	 * the view tag of whichever RadioButton is checked.
	 */
	private String tag;
	
	private Button submitBtn;
	
	private MyGridview gridview;

	private UpWorkPicListAdapter adapter;
	
	private String userId;
	
	/**
	 * Grid model handed to the adapter; each map has one "filePath" key, either a String path for
	 * a saved image or the Integer drawable id for the add tile, which the add paths keep at the
	 * end, e.g. [img1, img2, add].
	 */
	private List<Map<String, Object>> pList = new ArrayList<Map<String,Object>>();
	
	private RadioGroup radioGroup;
	
	private EditText workExpressionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);												// 点开自动把软键盘隐藏了
		setContentView(R.layout.activity_new_feedback);

		// initView must run before initData, because initPic binds the adapter to the gridview
		// that initView looks up.
		initView();
		initData();
	}

	private void initView() {
		gridview = (MyGridview) findViewById(R.id.mListView);
		gridview.setOnItemClickListener(onItemClickListener);
		workExpressionView = (EditText) findViewById(R.id.workExpressionView);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(clickListener);
		radioGroup = (RadioGroup) findViewById(R.id.group);
		radioGroup.setOnCheckedChangeListener(changeListener);
		// Screens narrower than 720 by this measure get 3 grid columns, wider ones get 4.
		if(ImageTools.getWindowsWidthDisplay(FeedbackActivity.this) < 720){
			gridview.setNumColumns(3);
		}else{
			gridview.setNumColumns(4);
		}
	}
	
	private void initData(){
		tag = "1";
		// User id read from the "SZXQWConfig" preferences; it is an empty string when nothing is
		// stored, and that empty value is still sent as "userid".
		userId = PreferenceUtil.getValue(this, "SZXQWConfig", getText(R.string._userid).toString(), "");
		initPic();
	}

	public void onUpClicked(View view) {
		finish();
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.submitBtn:
				String workExpression = workExpressionView.getText().toString();
				// Only an empty message blocks submission; text made only of spaces passes this
				// check.
				if(TextUtils.isEmpty(workExpression)){
					showShortToast("请填写意见！");
					return;
				}
				subMitTask(workExpression);
				break;
			}			
		}
	};
	
	private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// checkedId is the id of the selected button, so this lookup returns that RadioButton;
			// its tag is turned into a String by concatenation.
			RadioButton rb=(RadioButton)findViewById(checkedId);  
			tag = rb.getTag()+"";
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the add tile, whose value is an Integer, opens the picker; tapping an image
			// entry does nothing here.
			Object obj = pList.get(position).get("filePath");
			if(obj instanceof Integer){
				Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 0x1100);//选择相册
			}
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0x1100:
			if(data != null){
				try{
					Uri selectedImage = data.getData();
					// Resolves the content Uri returned by the picker to a file path, using the
					// MediaStore DATA column of the first row.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};  
					Cursor c = getContentResolver().query(selectedImage, filePathColumn, null, null, null);  
					c.moveToFirst();  
					int columnIndex = c.getColumnIndex(filePathColumn[0]);  
					String picturePath = c.getString(columnIndex);  
					c.close();
					// If any step of this lookup throws, the exception is caught and the pick is
					// dropped with no message to the user.
					getFile(picturePath);
				}catch(Exception e){}
			}
			break;
		default:
			break;
		}
	}
	
	private void getFile(String picturePath){
		Bitmap bitmap ;
		try{
			bitmap = BitmapUtils.convertBitmap(new File(picturePath));
		}catch(Exception e){
			showShortToast("获取图像失败");
			return;
		}
		// The decoded image is scaled by ImageTools.zoomBitmap with a size of 400, so the file
		// that is saved and later uploaded is this scaled copy.
		Bitmap bitmap2 = ImageTools.zoomBitmap(bitmap, 400);

		// The copy is saved under the external storage directory in procuratorate/image and named
		// with the current time in milliseconds; if the returned path is empty, pList is left
		// unchanged.
		String filePath = ImageTools.savePhotoToSDCard1(bitmap2, Environment.getExternalStorageDirectory()+"/procuratorate/image/", System.currentTimeMillis()+"");
		// Both bitmaps are recycled here because only the saved path is kept after this point.
		if(!bitmap.isRecycled()){  
			bitmap.recycle();  
			System.gc();
		}  
		if(!bitmap2.isRecycled()){
			bitmap2.recycle(); 
			System.gc();
		}
		
		if(!TextUtils.isEmpty(filePath)){
			// The add tile is removed before appending, so the new image and a fresh add tile go
			// at the end: [img1, add] becomes [img1, img2, add].
			if(pList != null && !pList.isEmpty()){
				for(int i = 0; i < pList.size(); i++){
					Object obj = pList.get(i).get("filePath");
					if(obj instanceof Integer){
						pList.remove(i);
					}
				}
			}
			List<Map<String, Object>> mList = new ArrayList<Map<String,Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("filePath", filePath);
			Map<String, Object> map1 = new HashMap<String, Object>();
			map1.put("filePath", R.drawable.jia);
			mList.add(map);
			mList.add(map1);
			pList.addAll(mList);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void subMitTask(String message){
		AjaxParams params = new AjaxParams();
		try {
			// A list of size 1 holds only the add tile, so files are attached only when the list
			// has more entries than that.
			if(pList != null && !pList.isEmpty()){
				if(pList.size() > 1){
					for(int i = 0; i<pList.size(); i++){
						Object obj = pList.get(i).get("filePath");
						if(!(obj instanceof Integer)){
							// Each image is sent as a file part named after its position in the
							// list, so [img1, img2, add] gives QUESTION_MIDEA0 and
							// QUESTION_MIDEA1.
							params.put("QUESTION_MIDEA" + i, new File(pList.get(i).get("filePath").toString()));
						}
					}
				}
			}
			params.put("apiKey", "YOUR_API_KEY");
			params.put("type", tag);
			params.put("userid", userId);
			params.put("message", message);
			// The dialog appears only after every parameter has been added; if adding any of them
			// throws, a generic toast is shown and nothing is sent.
			showProgressDialog(null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			showShortToast(R.string.info001);
			return;
		}
		FinalHttp fh = new FinalHttp();
        // Multipart POST to the feedback endpoint; both callbacks dismiss the progress dialog
        // before doing anything else.
        fh.post(Constants.DOMAIN+"api/userFeedbackAndroid", params, new AjaxCallBack<String>() {

                @Override
                public void onSuccess(String t) {
                        super.onSuccess(t);
                        dissProgressDialog();
                        if(!TextUtils.isEmpty(t)){
							try{
								// The reply must be JSON with string fields "code" and
								// "errorInfo"; if either is missing, a JSONException is thrown and
								// the generic info001 toast is shown.
								JSONObject jsonObject = new JSONObject(t);
								String code = jsonObject.getString("code");
								String errorInfo = jsonObject.getString("errorInfo");
								if(!TextUtils.isEmpty(code)){
									// Code "0" means success: the server's errorInfo text is shown
									// and the screen closes; any other code shows the same text
									// and keeps the screen open.
									if(code.equals("0")){
										showShortToast(errorInfo);
										finish();
									}else{
										showShortToast(errorInfo);
									}
								}else{
									showShortToast("提交失败");
								}
							} catch (JSONException e) {
						    	e.printStackTrace();
						    	showShortToast(R.string.info001);
							}
                        }else{
                        	showShortToast(R.string.info001);
                        }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                        super.onFailure(t, errorNo, strMsg);
                        dissProgressDialog();
                        showShortToast(R.string.info001);
                }        
        }); 
	}
	
	/**
	 * Puts the single add tile into pList and binds the adapter, passing this activity as the
	 * RemoveOnClickListener it calls back.
	 */
	private void initPic(){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("filePath", R.drawable.jia);
		pList.add(map);
		adapter  = new UpWorkPicListAdapter(FeedbackActivity.this, pList, this);
		gridview.setAdapter(adapter);
	}

	@Override
	public void removeOnClickListener() {
		adapter.notifyDataSetChanged();
		if(pList != null){
			// With more than 4 entries the add tile is removed and not put back, so no more images
			// can be picked; for example, 5 entries ending in the tile become 4 images.
			if(pList.size() > 4){
				for(int i=0; i<pList.size(); i++){
					Object obj = pList.get(i).get("filePath");
					if(obj instanceof Integer){
						pList.remove(i);
					}
				}
				adapter.notifyDataSetChanged();
			}else{
				// Otherwise the tile is taken out and added again, so a list of 4 or fewer entries
				// ends with the add tile.
				for(int i=0; i<pList.size(); i++){
					Object obj = pList.get(i).get("filePath");
					if(obj instanceof Integer){
						pList.remove(i);
					}
				}
				List<Map<String, Object>> mList = new ArrayList<Map<String,Object>>();
				Map<String, Object> map1 = new HashMap<String, Object>();
				map1.put("filePath", R.drawable.jia);
				mList.add(map1);
				pList.addAll(mList);
				adapter.notifyDataSetChanged();
			} 
		}
	}
}
