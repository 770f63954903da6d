/*
 * Downloads a newer APK from newApkurl into the external cache directory and shows progress in an
 * ongoing notification. Before opening the installer, it checks that the archive has this app's
 * package name and the same signatures as the installed app. onStart sets the target file, builds
 * the notification and starts updateRunnable on a new thread. That thread calls downloadUpdateFile
 * and posts the outcome to updateHandler, which rewrites the notification and either launches the
 * installer or reports failure. updateFile, updateNotification and updateNotificationManager are
 * set in onStart and shared by the thread and the handler, so onStart must run first.
 */
package com.lordanix.xqw.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.lordanix.xqw.R;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.net.Network;
import com.lordanix.xqw.utils.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class UpdateApkService extends Service {

	/**
	 * Read by updateRunnable as the download address, so it has to hold the target address before
	 * the service is started.
	 */
	public static String newApkurl = "";
	private static final int DOWNLOAD_COMPLETE = 0;
	private static final int DOWNLOAD_FAIL = 1;

	/**
	 * 判断是不是运行
	 */
	public static boolean isrun = false;

	private int titleId = 0;
	private File updateDir = null;
	private File updateFile = null;

	/* 处理下载结果的消息 */
	private Handler updateHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DOWNLOAD_COMPLETE:
				// 安装文件
				Uri uri = Uri.fromFile(updateFile);
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				updatePendingIntent = PendingIntent.getActivity(
						UpdateApkService.this, 0, installIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				// Dropping the progress layout lets setLatestEventInfo show a plain title and
				// text. AUTO_CANCEL replaces the ongoing flag, so the user can dismiss the notice.
				updateNotification.contentView = null;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

				updateNotification.defaults |= Notification.DEFAULT_SOUND;
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;
				updateNotification.icon = R.drawable.ic_launcher;
				updateNotification.setLatestEventInfo(UpdateApkService.this,
						getResources().getString(R.string.app_name),
						"下载完成,点击安装。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);

				// 安装程序
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				UpdateApkService.this.stopSelf();
				break;

			case DOWNLOAD_FAIL:
				// 下载失败
				PendingIntent pendingIntent = PendingIntent.getActivity(
						UpdateApkService.this, 0, new Intent(), 0);
				updateNotification.contentView = null;
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

				updateNotification.defaults |= Notification.DEFAULT_SOUND;
				updateNotification.defaults |= Notification.DEFAULT_VIBRATE;
				updateNotification.icon = R.drawable.ic_launcher;
				updateNotification.setLatestEventInfo(UpdateApkService.this,
						getResources().getString(R.string.app_name),
						"下载失败，请重新尝试。", pendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * 
	 * 下载最新版本
	 */
	class updateRunnable implements Runnable {
		/**
		 * One message is obtained per runnable; its what starts as COMPLETE and is switched to
		 * FAIL in the catch. When fileSize is 0, neither message is sent.
		 */
		Message message = updateHandler.obtainMessage();

		public void run() {
			message.what = DOWNLOAD_COMPLETE;
			try {
				// updateDir and updateFile are only set when external storage is mounted;
				// otherwise these calls throw and the catch reports a failed download.
				if (!updateDir.exists()) {
					updateDir.mkdirs();
				}
				if (!updateFile.exists()) {
					updateFile.createNewFile();
				}

				long fileSize = downloadUpdateFile(newApkurl, updateFile);
				isrun = false;
				if (fileSize > 0) {
					// An archive that fails the signature check is deleted, and throwing sends
					// control into the catch, so it is reported as a failure.
					if (!isSameSignedPackage(updateFile)) {
						updateFile.delete();
						throw new Exception("fail!");
					}
					// 更新
					updateHandler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				message.what = DOWNLOAD_FAIL;
				// 下载失败
				updateHandler.sendMessage(message);
				UpdateApkService.this.stopSelf();
			}
		}
	}

	/**
	 * 下载最新版本
	 * 
	 * @param downloadUrl
	 *            下载路径
	 * @param saveFile
	 *            保存路径
	 * @return 文件大小
	 * @throws Exception
	 */

	public long downloadUpdateFile(String downloadUrl, File saveFile)
			throws Exception {

		int downloadCount = 0;
		// currentSize is what is recorded as traffic, and totalSize is what is returned; both grow
		// by the same chunk lengths.
		int currentSize = 0;
		long totalSize = 0;
		int updateTotalSize = 0;

		FileOutputStream fos = null;
		InputStream is = null;
		
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet();
			
			HttpParams clientParam = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(clientParam, 1000 * 10);
			HttpConnectionParams.setSoTimeout(clientParam, 1000 * 20);
			httpGet.setParams(clientParam);
			
			URI uri = new URI(downloadUrl);
			httpGet.setURI(uri);
			HttpResponse httpResponse = httpClient.execute(httpGet);

			// Only a 404 status is rejected here; any other status goes on to write the response
			// body into saveFile.
			if (httpResponse.getStatusLine().getStatusCode() == 404) {
				throw new Exception("fail!");
			}

			HttpEntity entity = httpResponse.getEntity();
			// Content length is cast to int and used as the divisor for the percentage below.
			updateTotalSize = (int) entity.getContentLength();
			is = entity.getContent();

			fos = new FileOutputStream(saveFile, false);
			byte[] buffer = new byte[1024];
			int length = 0;
			RemoteViews contentview = updateNotification.contentView;
			while((length = is.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
				currentSize += length;
				totalSize += length;
				// Worked example with updateTotalSize = 1000000: the first chunk always updates
				// and sets downloadCount to 1. At totalSize 30000 the rate is 3, and 3 - 1 = 2 >
				// 1, so it updates again and downloadCount becomes 2. At 4% the check is 3 > 2, so
				// after the start the notification updates about once per percent.
				if(downloadCount == 0  || (int)((totalSize * 100L) / updateTotalSize) - 1 > downloadCount) {
					downloadCount++;
					int rate = (int) (totalSize * 100 / updateTotalSize);
					//Update UI
					contentview.setTextViewText(R.id.rate,rate + "%");
					contentview.setProgressBar(R.id.progress,100,rate, false);
					updateNotificationManager.notify(0, updateNotification);
				}
			}
		} catch (Exception e) {
			// Rethrowing lets updateRunnable report the failure; the finally block closes both
			// streams first, and no traffic row is written for a failed download.
			throw e;
		} finally {
			
			if (is != null) {
				is.close();
			}
			if (fos != null) {
				fos.close();

			}

		}

		// 记录下载流量
		DatabaseController controller = DatabaseController.getInstance(getBaseContext());
		// Traffic uses the stored time, with 0 for GPRS and 1 otherwise, the same coding
		// PushLatestSurveyService uses.
		String time = TimeOperation.read(getApplicationContext());
		if (Network.isGprsState(getApplicationContext())) {
			controller.saveTraffic(0, time, currentSize);
		} else {
			controller.saveTraffic(1, time, currentSize);
		}
		return totalSize;
	}

	/**
	 * Returns false when the archive cannot be parsed, has no signatures, has another package
	 * name, or the installed package is not found. Arrays.equals compares the two signature arrays
	 * element by element, in order.
	 */
	private boolean isSameSignedPackage(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archiveInfo = pm.getPackageArchiveInfo(
					apkFile.getPath(), PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || archiveInfo.signatures == null
					|| archiveInfo.signatures.length == 0
					|| !getPackageName().equals(archiveInfo.packageName)) {
				return false;
			}
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		isrun = false;
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// A null intent starts no download; only the superclass is called.
		if (intent == null) {
			super.onStart(intent, startId);
			return;
		}
		titleId = intent.getIntExtra("titleId", 0);

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			updateDir = new File(Constants.sdCachePath);
			updateFile = new File(updateDir.getPath(),
					getResources().getString(R.string.app_name) + ".apk");
		}

		updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification(R.drawable.ic_launcher, "开始下载",
				System.currentTimeMillis());
		// The ongoing flag keeps the progress notice in place during the download until the
		// handler replaces it.
		updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentview = new RemoteViews(getPackageName(),
				R.layout.update_apk_notification);
		contentview.setTextViewText(R.id.fileName, "139答应" + ".apk");
		updateNotification.contentView = contentview;
		// 更新通知
		updateIntent = new Intent();
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		updateNotification.contentIntent = updatePendingIntent;
		// Notification id 0 is reused for progress and for the final messages, so each one
		// replaces the last.
		updateNotificationManager.notify(0, updateNotification);
		// 开启下载线程
		new Thread(new updateRunnable()).start();
		super.onStart(intent, startId);
	}

	private Intent updateIntent = null;
	private Notification updateNotification = null;
	private NotificationManager updateNotificationManager = null;
	private PendingIntent updatePendingIntent = null;

}
