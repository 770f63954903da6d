/*
 * Application subclass that sets up process-wide state at startup and exposes it through a static
 * instance. onCreate records whether the default network is CMWAP, installs the crash log writer,
 * measures the screen, binds to an external service found by intent action, writes a default
 * launch image to the disk cache and loads the saved username and password. Once the bound service
 * connects, a callback is registered with it. The service then pushes user ids, which are saved to
 * preferences only when login credentials exist.
 */
package com.lordanix.xqw.common;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.lordanix.aidl.AIDLActivity;
import com.lordanix.aidl.AIDLService;
import com.lordanix.xqw.R;
import com.lordanix.xqw.net.Network;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.FileTools;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.ThreadInterruptLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class XqwApp extends Application {
	public boolean isCMWAP;

	private static XqwApp instance;
	private String username;
	private String password;
	public int screenWidth;
	public int screenHeight;

	private static final String FILE_NAME = "pic_glance_back.jpg";

	/**
	 * Version id that the update check sends as its id query parameter.
	 */
	public String saveVersionId = "36";

	public boolean splashFlag = false;
	/**
	 * Path of the image written by initImagePath, or null if writing it failed.
	 */
	public static String TEST_IMAGE;

	public static String userInfo = "";
	public AIDLService mService;

	// 收到 "userid&encodeFrontUserId" 后，在已保存登录信息时写入偏好
	private AIDLActivity mCallback = new AIDLActivity.Stub() {
		 @Override
		 public void performAction(String mUserInfo) throws RemoteException {
			 // Empty strings are ignored, and any other text needs at least one '&' so that index
			 // 1 exists.
			 if(!mUserInfo.equals("")){
				 String[] userInfoArray = mUserInfo.split("&");
				 
				 // username and password are loaded at the end of onCreate, so ids are persisted
				 // only for a user with stored credentials.
				 if (!StringUtil.isEmpty(username) && !StringUtil.isEmpty(password)) {
						PreferenceUtil.saveValue(XqwApp.this, "SZXQWConfig",
								getText(R.string._userid).toString(),	userInfoArray[0]);
						PreferenceUtil.saveValue(XqwApp.this, "SZXQWConfig",
								getText(R.string._encodeFrontUserId).toString(),
								userInfoArray[1]);
					}
			 }
		 }
	 };

 private ServiceConnection mConnection = new ServiceConnection() {

	 @Override
	 public void onServiceConnected(ComponentName className, IBinder service) {
		 mService = AIDLService.Stub.asInterface(service);
		 try {
			 // Registers mCallback so the service can call performAction; a RemoteException is
			 // swallowed, which leaves mService set but no callback registered.
			 mService.registerTestCall(mCallback);
		 } catch (RemoteException e) {
		 	}
	}

	 @Override
	 public void onServiceDisconnected(ComponentName className) {
		 // Cleared so that callers can tell the remote service is gone.
		 mService = null;
	 	}
	};
	
	// 单例模式
		public static synchronized XqwApp getInstance() {
			return instance;
		}

	@Override
	public void onCreate() {
		super.onCreate();
		//判断默认网络是否为CMWAP
		isCMWAP = Network.checkNetworkCmWap(this);
		
		// Assigned here, so getInstance returns null until the application has been created.
		instance = this;

		try {
			 ThreadInterruptLog.init(getApplicationContext(), Constants.errorLogPath + "/crash/",false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String imgPath = FileTools.getDiskCacheDirg(this);
		if (FileTools.isExists(imgPath)) {
			File f = new File(imgPath);
			f.mkdirs();
		}

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);
		screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;

		Bundle bundles = new Bundle();
		
		Intent aidlIntent = new Intent();
		aidlIntent.setAction("com.example.AIDLTestService");
		aidlIntent.putExtras(bundles);
		// A service intent must name its component (API 21+): the app that offers the action, when installed
		List<ResolveInfo> services = getPackageManager().queryIntentServices(aidlIntent, 0);
		// When no installed app offers the action, nothing is bound or started and mService stays
		// null.
		if (!services.isEmpty()) {
			aidlIntent.setClassName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name);
			bindService(aidlIntent, mConnection, Context.BIND_AUTO_CREATE);
			startService(aidlIntent);
		}

		initImagePath();

		username = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._username).toString(), "");
		password = PreferenceUtil.getValue(this, "SZXQWConfig",
				getText(R.string._password).toString(), "");
	}
	/**
	 * 内存不足
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
	}

	private void initImagePath() {
		try {
			String imgPath = FileTools.getDiskCacheDirg(this);
			// FILE_NAME is appended with no separator, so the cache path must already end with
			// one.
			TEST_IMAGE = imgPath + FILE_NAME;
			File f = new File(TEST_IMAGE);
			if (!f.exists() && !f.isDirectory()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Bitmap bit = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_lauch);

			// The file is rewritten on every start with the bundled launch image at JPEG quality
			// 100.
			FileOutputStream fos = new FileOutputStream(f);
			bit.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Throwable e) {
			// Any failure, including running out of memory while decoding, leaves TEST_IMAGE null
			// so callers can detect the missing image.
			TEST_IMAGE = null;
			e.printStackTrace();
		}
	}
}
