/*
 * Shows and edits the signed-in user's profile: photo, real name, gender, ID card number and
 * birthday. onCreate reads the user ID from preferences, wires the row click handlers and starts a
 * detail load. PerfectInformationListener parses the JSON reply, fills the views and hides the
 * waiting layout. Gender and birthday choices are sent at once as save requests, and a new photo
 * goes from camera or gallery through the crop screen, back into onActivityResult, and is uploaded
 * as Base64 PNG. Name and card number are edited in other activities and come back as intent
 * extras that onResume reads.
 */
package com.lordanix.xqw;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordanix.xqw.crop.CropImage;
import com.lordanix.xqw.net.AsyncHttpTask;
import com.lordanix.xqw.net.ConnectionManager;
import com.lordanix.xqw.net.HttpCallback;
import com.lordanix.xqw.net.HttpRequsetInfo;
import com.lordanix.xqw.utils.Base64;
import com.lordanix.xqw.utils.BitmapCache;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.CropUtil;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息页面
 */
public class PersonInformationActivity extends BaseActivity {

    /**
     * Appended to every request URL; each log call replaces it with asterisks before printing the
     * URL.
     */
    private static final String API_KEY = "YOUR_API_KEY"; // 接口 apiKey

    /**
     * Holds the newest request of any kind, since the load method and all three upload methods
     * assign it; doRequest cancels the pending one before replacing it.
     */
    private AsyncHttpTask perfectInformationTask; // 个人信息http请求异步任务
    /**
     * Cancelled, when set, at the start of each upload method.
     */
    private AsyncHttpTask perfectInformationEditTask; // 个人信息修改http请求异步任务
    /**
     * Read from preferences in onCreate; when it is empty the login screen is opened, but onCreate
     * still goes on to build the load request with it.
     */
    private String userId; // 个人ID
    
    /**
     * Calendar-style date parts with a 0-based month; they start as today and are overwritten by
     * each date the picker returns.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell gallery,
     * crop and camera results apart.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 16;
    
    private static final int PHOTO_CROP_DATA = 17;
    
    private static final int PHOTO_DATA = 18;

    
    private ImageView pic;
    private TextView realnameText;
    private TextView sexText;
    private TextView cardnoText;
    private TextView birthdayText;
    
    private RelativeLayout picrelate;
    private RelativeLayout realnamerelate;
    private RelativeLayout sexrelate;
    private RelativeLayout cardnorelate;
    private RelativeLayout birthdayrelate;
    
    /**
     * Picture path as the server returns it, without the PIC_DOMAIN prefix; null until the first
     * successful load.
     */
    private String picUrl;
    
    /**
     * The wait layout and the page body are switched together by setWaitVisibility, so only one of
     * them shows.
     */
    private LinearLayout waitLayout; // 等待界面
    private LinearLayout setBody; // 页面

    /**
     * Last cropped photo; doUploadPicRequest encodes this field rather than its own argument.
     */
    Bitmap bitmap = null;
    
    public static final int TYPE_PERSON_CENTER = 0;

    public static final int TYPE_REGISTE = 1;

    /**
     * Starts as TYPE_PERSON_CENTER and is replaced only when the launching intent carries a "from"
     * extra.
     */
    private int type = TYPE_PERSON_CENTER;
    
    
    /** 见 {@link Activity#onCreate(Bundle)} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.perfect_infomation);

        Bundle bundle = this.getIntent().getExtras();
        // The containsKey check keeps the default when the extra is absent, because getInt would
        // return 0 for a missing key.
        if (bundle != null && bundle.containsKey("from")) {
            type = bundle.getInt("from");
        }

        pic = (ImageView) this.findViewById(R.id.pic);
        realnameText = (TextView) this.findViewById(R.id.realname);
        sexText = (TextView) this.findViewById(R.id.sex);
        cardnoText = (TextView) this.findViewById(R.id.cardno);
        birthdayText = (TextView) this.findViewById(R.id.birthday);
        
        picrelate = (RelativeLayout) this.findViewById(R.id.picrelate);
        realnamerelate = (RelativeLayout) this.findViewById(R.id.realnamerelate);
        sexrelate = (RelativeLayout) this.findViewById(R.id.sexrelate);
        cardnorelate = (RelativeLayout) this.findViewById(R.id.cardnorelate);
        birthdayrelate = (RelativeLayout) this.findViewById(R.id.birthdayrelate);
        
        
        waitLayout = (LinearLayout) this.findViewById(R.id.wait);
        setBody = (LinearLayout) this.findViewById(R.id.setBody);

        // 获取当前的mYear、mMonth、mDay
        final Calendar c = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so March gives 2; updateDateDisplay adds 1 back before
        // showing it.
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        
        // The preference key is the text of a string resource; the "" default makes a missing ID
        // come back empty rather than null.
        userId = PreferenceUtil.getValue(this, "SZXQWConfig",
                getText(R.string._userid).toString(), ""); // 获取个人ID

        // Only opens the login screen; this activity is not finished, so the rest of onCreate
        // still runs.
        if (StringUtil.isEmpty(userId)) {
            Bundle bldl = new Bundle();
            bldl.putString("newExclusiveUrlStr", "");
            goActivity(bldl, PersonInformationActivity.this,
                    LoginActivity.class); // 进入登录界面
        }

        picrelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                
                // Index 0 opens the camera; any other index opens the gallery.
                final String[] items = { "相机拍摄", "手机相册" };
                new AlertDialog.Builder(PersonInformationActivity.this)
                        .setTitle("选择来源")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                if (which == 0) {
                                    // No output URI is given, so the camera returns only a small
                                    // bitmap in the "data" extra, which the PHOTO_DATA branch
                                    // reads.
                                    Intent intent = new Intent(
                                            "android.media.action.IMAGE_CAPTURE");
                                    startActivityForResult(intent, PHOTO_DATA);
                                } else {
                                    pickPhotoFromGallery();
                                }
                            }
                        }).show();
            }
        });
        
        
        // 点头像看大图；没有头像时地址就是 PIC_DOMAIN，TouchPicActivity 显示默认头像
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("picurl", Constants.PIC_DOMAIN + (picUrl == null ? "" : picUrl));
                goActivity(bundle, PersonInformationActivity.this, TouchPicActivity.class);
            }
        });
        
        sexrelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen index doubles as the gender code sent to the server: 0 for 女 and 1
                // for 男, the same mapping onLoad uses for "0" and "1".
                final CharSequence[] items = { "女", "男" };
                AlertDialog.Builder builder = new AlertDialog.Builder(PersonInformationActivity.this);
                builder.setTitle("请选择性别");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    	// The label changes before the server answers, and a failed save does not
                    	// change it back.
                    	sexText.setText(items[item]);
                    	dialog.dismiss();
                    	doUploadSexRequest(item);
                    	
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        
        
        birthdayrelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// onCreateDialog ignores the id and always builds the date picker; the activity
            	// keeps that dialog and onPrepareDialog resets its date before each showing.
            	showDialog(0);
            }
        });

        
        realnamerelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // Real-name editing happens in RealNameInputActivity; onResume shows a "realName"
                // extra once an intent carrying it reaches this activity through onNewIntent.
                Bundle bundle = new Bundle();
                bundle.putString("userId",
                		userId);
                goActivity(bundle, PersonInformationActivity.this,
                        RealNameInputActivity.class);
            }
        });
        
        // Same path as the real-name row, with the value coming back as the "cardNo" extra.
        cardnorelate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                Bundle bundle = new Bundle();
                bundle.putString("userId",
                		userId);
                goActivity(bundle, PersonInformationActivity.this,
                		CardNoInputActivity.class);
            }
        });
        
        
        // The body stays hidden until the load reply or a failure calls setWaitVisibility(false).
        setWaitVisibility(true);
        doRequest(); // 发送加载请求
    }

    /**
     * 返回按钮的点击处理
     * 
     * @param v
     *            : 当前view
     */
    public void onUpClicked(View v) {
        // Closes the page without saving anything; every edit has already been sent when it was
        // made.
        this.finish();
    }

    /**
     * 修改密码点击事件
     * 
     * @param v
     *            : 当前view
     */
    public void onChangePwdClicked(View v) {
        goActivity(null, PersonInformationActivity.this,
                EditPasswordActivity.class);
    }



    /**
     * 创建dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Built only once for the id; later showings reuse this dialog, and onPrepareDialog sets
        // the current mYear, mMonth and mDay.
        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
                mDay);
    }

    /**
     * dialog显示前更新日期
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
    }

    /**
     * 更新时间日期
     */
    private void updateDateDisplay() {
        // Zero-pads month and day: mYear 1990, mMonth 2, mDay 5 shows "1990-03-05".
        birthdayText.setText(new StringBuilder().append(mYear).append("-")
                .append((mMonth+ 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1)).append("-")
                .append((mDay < 10) ? "0" + mDay : mDay));
    }

    /**
     * 日期控件的事件
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            // Stored so the next opening of the picker starts at the chosen date.
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDateDisplay();
            
            
            // Unlike the label this string is not padded: the same date is sent as "1990-3-5".
            String time = mYear+"-"+(mMonth + 1)+"-"+mDay;
            doUploadBirthdayRequest(time);
        }
    };

    /**
     * Loads the profile; the reply goes to a new PerfectInformationListener, which fills the
     * views.
     */
    private void doRequest() {
        if (perfectInformationTask != null) {
            perfectInformationTask.cancel(true);
            perfectInformationTask = null;
        }
        perfectInformationTask = new AsyncHttpTask(getBaseContext(),
                new PerfectInformationListener());
        // userId is joined into the query string without URL encoding.
        String url = Constants.DOMAIN + "ios/userDetail?apiKey="
                + API_KEY + "&method=get" +
				"&userId=" + userId;
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        Log.d("url-------------", url.replace(API_KEY, "***"));
        perfectInformationTask.setHttpRequsetInfo(requsetInfo);
        // ConnectionManager runs the task, and the result or failure comes back through the
        // listener's onLoad or onLoadFail.
        ConnectionManager.getInstance().commitSession(perfectInformationTask);
    }

    
    /**
     * Sends the photo in the bitmap field as PNG, Base64-encoded, as the request body; when that
     * field is null the body is empty.
     */
    private void doUploadPicRequest(Bitmap photo) {
        if (perfectInformationEditTask != null) {
        	perfectInformationEditTask.cancel(true);
        	perfectInformationEditTask = null;
        }

        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        
        String imageBase64 = "";
        if (bitmap != null) {
        	
            // PNG is lossless, so the quality value of 90 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, bao);
            byte[] ba = bao.toByteArray();
            if (ba != null) {
            	imageBase64 = Base64.encodeBytes(ba);
            }
        }
        
        // Stored in the same field as the load request, and the reply goes to
        // PerfectInformationListener like every other request here.
        perfectInformationTask = new AsyncHttpTask(getBaseContext(),
                new PerfectInformationListener());
        
        String url = Constants.DOMAIN + "android/userImage?apiKey="
                + API_KEY + "&picName=headPic" +
				"&userId=" + userId;
        
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;

        
        // Base64 output is ASCII only, so the platform default charset used by getBytes yields the
        // same bytes.
        requsetInfo.outputBuffer = imageBase64.getBytes();
        
        Log.d("url-------------", url.replace(API_KEY, "***"));
        perfectInformationTask.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(perfectInformationTask);
    }
    
    
    /**
     * 上传性别
     * 
     * @param sex 性别
     */
    private void doUploadSexRequest(int sex) {
        if (perfectInformationEditTask != null) {
        	perfectInformationEditTask.cancel(true);
        	perfectInformationEditTask = null;
        }

        perfectInformationTask = new AsyncHttpTask(getBaseContext(),
                new PerfectInformationListener());
        // The gender code rides in the query string, for example &gender=1 for 男.
        String url = Constants.DOMAIN + "ios/userDetail?apiKey="
                + API_KEY + "&method=save" +
				"&userId=" + userId + 
				"&gender=" + sex;
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        Log.d("url-------------", url.replace(API_KEY, "***"));
        perfectInformationTask.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(perfectInformationTask);
    }
    
    /**
     * 上传生日
     * 
     * @param birthDay 日期
     */
    private void doUploadBirthdayRequest(String birthDay) {
        if (perfectInformationEditTask != null) {
        	perfectInformationEditTask.cancel(true);
        	perfectInformationEditTask = null;
        }

        perfectInformationTask = new AsyncHttpTask(getBaseContext(),
                new PerfectInformationListener());
        // The birthday goes in unencoded, for example &birthday=1990-3-5.
        String url = Constants.DOMAIN + "ios/userDetail?apiKey="
                + API_KEY + "&method=save" +
				"&userId=" + userId + 
				"&birthday=" + birthDay;
        HttpRequsetInfo requsetInfo = new HttpRequsetInfo();
        requsetInfo.url = url;
        Log.d("url-------------", url.replace(API_KEY, "***"));
        perfectInformationTask.setHttpRequsetInfo(requsetInfo);
        ConnectionManager.getInstance().commitSession(perfectInformationTask);
    }
    

    /**
     * 设置等待界面是否出现
     * 
     * @param isVisib
     *            : 等待界面是否出现
     */
    private void setWaitVisibility(boolean isVisib) {
        // Waiting hides the body and the reverse, so the user never sees a half-filled page next
        // to the spinner.
        if (isVisib) {
            waitLayout.setVisibility(View.VISIBLE);
            setBody.setVisibility(View.GONE);
        } else {
            waitLayout.setVisibility(View.GONE);
            setBody.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 个人信息更新注册监听
     */
    public class PerfectInformationListener implements
            HttpCallback<String> {

        @Override
        public void onLoadFail() {
            // Replies that arrive after the page closes are dropped before they touch any view.
            if (PersonInformationActivity.this.isFinishing()) {
                // 如果界面已经关闭，则直接返回
                return;
            }
            // Code 1 is handed to baseWarnNotice in BaseActivity, which decides what warning to
            // show.
            Message msg = new Message();
            msg.what = 1;
            baseWarnNotice(msg);
            // Brings the body back so a failed request does not leave the page stuck on the wait
            // layout.
            setWaitVisibility(false);
        }

        @Override
        public void onUnLoad(String t) {
            // Do nothing;
        }

        @Override
        public String onLoad(byte[] result) {
            if (PersonInformationActivity.this.isFinishing()) {
                // 如果界面已经关闭，则直接返回
                return "";
            }
            try {
                // Decoded with the platform default charset.
                String jsonString = new String(result);
                Log.d("jsonString-------------", jsonString);
                // Throws when any expected key is missing; the catch below then leaves every view
                // unchanged, and finally still hides the wait layout.
                PerfectInformationData data = evalJson(jsonString);

                // Kept so a tap on the photo can open it full size.
                picUrl = data.pic;
                
                // A bitmap returned here is shown at once; the callback below decodes and shows
                // the image from the bytes it receives.
                Bitmap bitmap = BitmapCache.getBitmapWithLruCache(getBaseContext(), Constants.PIC_DOMAIN + data.pic,
                		Constants.picCachePath,
                        new HttpCallback<Bitmap>() {
                            @Override
                            public Bitmap onLoad(byte[] result) {
                                Log.d("success", "!!");
                                if (PersonInformationActivity.this.isFinishing()) {
                                    // 如果界面已经关闭，则直接返回
                                    return null;
                                }

                                Bitmap bitmap = null;
                                try {
                                    // Null or empty bytes leave bitmap null, so the current image
                                    // stays.
                                    if (result != null && result.length > 0) {
                                        bitmap = BitmapFactory
                                                .decodeByteArray(result, 0, result.length);
                                    }

                                    if (bitmap != null) {
                                        pic.setImageBitmap(bitmap);
                                    }
                                    setWaitVisibility(false);
                                } catch (Exception e) {
                                    // On a decode failure only the wait layout is hidden; the body
                                    // is not explicitly made visible here.
                                    waitLayout.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                                return bitmap;
                            }
                            
                            @Override
                            public void onLoadFail() {
                                Log.d("exception", "!!");
                                if (PersonInformationActivity.this.isFinishing()) {
                                    // 如果界面已经关闭，则直接返回
                                    return;
                                }
                            }

                            @Override
                            public void onUnLoad(Bitmap t) {
                            }
                        });
                
                // A recycled bitmap cannot be drawn, so it gets the same default background as a
                // missing one.
                if (bitmap != null && !bitmap.isRecycled()) {
                    pic.setImageBitmap(bitmap);
                } else {
                    pic.setBackgroundResource(R.drawable.default_pic);
                }
                
                // Empty fields keep whatever the label already shows, such as a value set earlier
                // by onResume.
                if (!StringUtil.isEmpty(data.realName)) {

                    realnameText.setText(data.realName);
                }
                
                if (!StringUtil.isEmpty(data.gender)) {
                	// Any code other than "0" or "1" leaves the label unchanged.
                	if("0".equals(data.gender)){
                		sexText.setText("女");
                	}else if("1".equals(data.gender)){
                		sexText.setText("男");
                	}
                }
                
                if (!StringUtil.isEmpty(data.idCard)) {

                    cardnoText.setText(data.idCard);
                }
                
                if (!StringUtil.isEmpty(data.birthday)) {

                	birthdayText.setText(data.birthday);
                }

                // 成功
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	// Runs on success and after a caught exception, so the wait layout never stays up
            	// after a reply.
            	setWaitVisibility(false);
            }
            // The empty string is returned on every path; nothing in this class reads it.
            return "";
        }

        /**
         * 解析json串
         * 
         * @param jsonString
         *            : json串
         * @return PerfectInformationData 数据
         * @throws JSONException
         *             : json异常
         */
        private PerfectInformationData evalJson(String jsonString)
                throws JSONException {
            // Each getString throws JSONException when its key is absent, so one missing field
            // fails the whole parse.
            PerfectInformationData data = new PerfectInformationData();
            JSONObject json = new JSONObject(jsonString);
            data.pic = json.getString("getImg");
            data.realName = json.getString("realName");
            data.idCard = json.getString("idCard");
            data.gender = json.getString("gender");
            data.birthday = json.getString("birthday");

            return data;
        }
    }

    /**
     * Plain holder for the parsed reply; all five values are strings exactly as the server sends
     * them.
     */
    public final class PerfectInformationData {

        public String pic; // 图片地址
        public String realName; // 真实姓名
        public String idCard; // 身份证
        public String gender; // 性别
        public String birthday; // 生日
    }
    
    /**
     * Reports failures through baseWarnNotice and ignores the reply body on success.
     */
    public class UploadPicListener implements
    HttpCallback<String> {

		@Override
		public void onLoadFail() {
		    if (PersonInformationActivity.this.isFinishing()) {
		        // 如果界面已经关闭，则直接返回
		        return;
		    }
		    Message msg = new Message();
		    msg.what = 1;
		    baseWarnNotice(msg);
		}
		
		@Override
		public void onUnLoad(String t) {
		    // Do nothing;
		}
		
		@Override
		public String onLoad(byte[] result) {
		    return "";
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Makes sure the photo view can show the result if it had been hidden.
        if(pic.getVisibility() == View.GONE){
        	pic.setVisibility(View.VISIBLE);
        }
        // A cancelled camera, gallery or crop screen returns early, before data is touched.
        if (resultCode != RESULT_OK) {
            return;
        }
        Bitmap photo = null;
        switch (requestCode) {
        case PHOTO_PICKED_WITH_DATA: {// 调用Gallery返回的
            ContentResolver cr = this.getContentResolver();
            try {
                Uri originalUri = data.getData();
                // Decodes the full-size picked image; below, it is passed to the crop screen like
                // the camera result.
                photo = BitmapFactory.decodeStream(cr.openInputStream(originalUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            break;
        }
        // The crop screen returns its bitmap in the "data" extra; the view shows a 70x70 copy
        // while the full bitmap is uploaded.
        case PHOTO_CROP_DATA:// 经过裁剪后的图片
            Bundle extra = data.getExtras();
            if (extra != null) 
            	photo = (Bitmap) extra.getParcelable("data");
        	bitmap = photo;
        	Bitmap bit = createBitmapBySize(bitmap, 70, 70);
        	pic.setImageBitmap(bit);

        	doUploadPicRequest(bitmap);
        	// Returns so the cropped photo is not sent to the crop screen again.
        	return;
        // The camera thumbnail from the "data" extra is cropped before it is used.
        case PHOTO_DATA: //拍照
            Bundle extras = data.getExtras();
            if (extras != null) 
            	photo = (Bitmap) extras.getParcelable("data");
            break;
        default:
            break;
        }
	
        // Only gallery and camera results reach this point; a null photo, such as from a failed
        // decode, ends silently.
        if (photo != null)
        	cropPhoto(photo);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = new Bundle();
        Intent intent = this.getIntent();
        // The intent may be the one set in onNewIntent, which is how values from the editing
        // activities get here.
        bundle = intent.getExtras();
        
        String realName = "";
        String cardNo = "";

        if (bundle != null) {

        	// Missing keys give null, which then goes to StringUtil.isEmpty.
        	realName = bundle.getString("realName");
            cardNo = bundle.getString("cardNo");
        }
        
        if(!StringUtil.isEmpty(realName)){
        	realnameText.setText(realName);
        }
        
        if(!StringUtil.isEmpty(cardNo)){
        	cardnoText.setText(cardNo);
        }
        
        
        // Paired with the calls in onPause so each visit to the page is tracked from start to end.
        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart("PersonInformationActivity"); // 保证 onPageEnd 在onPause
    }

    /**
     * 重新把activity带到栈顶时，用来处理更新intent的
     * 
     * @param arg0
     *            intent
     */
    public void onNewIntent(Intent arg0) {
        super.onNewIntent(arg0);
        this.setIntent(arg0); // 不加这一句，getIntent拿到的不是最新发送来的
    }

	/**
	 * 裁剪图片
	 * @param photo
	 */
	private void cropPhoto(Bitmap photo) {
		// The same file name is passed on every crop, so the temp file is reused each time.
		File f = CropUtil.makeTempFile(photo, "TEMPIMG.png");
		Intent intent = new Intent(this, CropImage.class);
		Bundle extras = new Bundle();
		extras.putString("circleCrop", "true");
		// Asks CropImage for a 277:373 frame, slightly taller than wide.
		extras.putInt("aspectX", 277);
		extras.putInt("aspectY", 373);
		intent.setDataAndType(Uri.fromFile(f), "image/jpeg");
		intent.putExtras(extras);
		startActivityForResult(intent, PHOTO_CROP_DATA);
	}
	
	
	/**
	 * 从相册选取图片
	 */
	private void pickPhotoFromGallery() {
	    // The gallery result is read through data.getData() in onActivityResult.
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
	    intent.setType("image/jpeg");
	    intent.putExtra("return-data", true);
	    startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}
	
	
    /**
     * Scales to the exact size without keeping the aspect ratio; true turns on filtering so the
     * small image looks smoother.
     */
    public static Bitmap createBitmapBySize(Bitmap bitmap, int newWidth, int newHeight) {  
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);  
    }  
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Closes the tracking started in onResume; the page name must match the one passed to
	    // onPageStart.
	    MobclickAgent.onPause(this);
	    MobclickAgent.onPageEnd("PersonInformationActivity");
	}
	
}
