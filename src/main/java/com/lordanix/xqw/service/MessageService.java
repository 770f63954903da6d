/*
 * Runs a background thread that, from 7:00 through 22:59, calls the server's ipush endpoint twice
 * per cycle, first with method getSubject and then with getMess, and then sleeps five minutes.
 * Each response goes from parseJson into evalJson or evalMessageJson, which fill dataList or
 * systemList. The do...Process methods then keep only items whose id is above the id stored in a
 * per-method file, save the new maximum, and leave the kept items in pushDataList or
 * pushSystemDataList. The loop posts one notification per kept item, opening a different activity
 * for each method.
 */
package com.lordanix.xqw.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lordanix.xqw.R;
import com.lordanix.xqw.common.XqwApp;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.net.Network;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;
import com.lordanix.xqw.utils.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.hachi.net.URL;
import org.hachi.net.www.protocol.http.HachiHttpURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that polls two server methods every five minutes and posts one notification for
 * each item returned whose id is above the highest id saved by an earlier poll.
 */
public class MessageService extends Service {

	/**
	 * Five minutes in milliseconds: 1000 * 60 * 5 = 300000. It is used both for the normal pause
	 * and for the quiet-hours pause.
	 */
	private final int INTERVAL = 1000 * 60 * 5;// 5分钟间隔

	private List<Data> dataList;
	
	private List<Data> systemList;
	
	/**
	 * FileService file names holding the highest investigation id and the highest system message
	 * id already notified.
	 */
	private final String PUSH_INVESTION_ID_NAME = "pushInvestion.txt";

	private final String MESSAGE_ID_NAME = "system_message.txt";

	private String entityIdKey = "entityId";

	private Intent messageIntent = null;

	private NotificationManager messageNotificatioManager = null;

	private Notification messageNotification = null;

	/**
	 * Incremented before each notify, so the first post uses 1001 and each later one gets a fresh
	 * id, which keeps earlier notifications from being replaced.
	 */
	public int messageNotificationID = 1000;

	private PendingIntent messagePendingIntent = null;

	private FileService service;

	private List<Data> pushDataList = null;
	
	private List<Data> pushSystemDataList = null;
	
	private MessageThread messageThread = null;

	private String prefName = "topPush";

	// 联网流量
	private long length;

	private DatabaseController controller;

	private  String newsId = "0";
	
	/**
	 * Highest id found by the current request. Both process methods share it and reset it to 0
	 * first, which works because they run one after the other on the same thread.
	 */
	private int savePushId = 0;

	private String title = "";

	/**
	 * Code field of the last investigation response. It keeps its previous value when a request
	 * fails before parsing.
	 */
	private String investigationCode = "";

	private String columnName;

	private String investigationErrorInfo = "";

	private String systemMessageCode = "";

	private String systemMessageErrorInfo = "";
	
	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		service = new FileService(this);
		controller = DatabaseController.getInstance(getBaseContext());

		// One Notification object is shared by every post; the loop overwrites its content each
		// time and ORs more defaults into it.
		messageNotification = new Notification();
		messageNotification.icon = R.drawable.ic_launcher;
		messageNotification.tickerText = "新消息";
		messageNotification.flags = Notification.FLAG_AUTO_CANCEL;
		messageNotification.defaults = Notification.DEFAULT_SOUND; // 新消息到的时候提供声音
		messageNotificatioManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Initial intent and pending intent; the loop replaces both with per-item ones before each
		// notification.
		messageIntent = new Intent(this,
				com.lordanix.xqw.InvestigationStartActivity.class);
		messagePendingIntent = PendingIntent.getActivity(this, 0,
				messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The polling thread is created once per service instance, so repeated starts through
		// onStart add no threads.
		messageThread = new MessageThread();
		messageThread.isRunning = true;
		messageThread.start();
				
		super.onCreate();
	}

	/**
	 * Fetches path over HTTP and returns the body decoded as UTF-8. It returns null for any status
	 * other than 200, or the string NoAvailableNet if opening or reading throws; JSON parsing of
	 * that marker then fails in the caller.
	 */
	protected String parseJson(String path) {
		String json = path;

		InputStream inStream = null;
		ByteArrayOutputStream bout = null;
		int timeOut = 30 * 1000;
		HachiHttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			
			// When the app flags a CMWAP connection, the request goes through a fixed HTTP proxy;
			// otherwise it connects directly.
			if (XqwApp.getInstance().isCMWAP) {

				Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
						"10.0.0.172", 80));
				conn = (HachiHttpURLConnection) url.openConnection(proxy);

			} else {
				conn = (HachiHttpURLConnection) url.openConnection();
			}

			// The 30-second limit applies separately to connecting and to each read.
			conn.setConnectTimeout(timeOut);
			conn.setReadTimeout(timeOut);
			conn.connect();

			// Only a 200 response is read. length grows by the connection's bytesLength and then
			// by each chunk read, and it is not reset here, so it sums over the whole cycle.
			if (conn.getResponseCode() == 200) {
				// 增加联网流量
				length += conn.http.bytesLength;
				inStream = conn.getInputStream();
				bout = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int len = 0;

				while ((len = inStream.read(buf)) != -1) {
					bout.write(buf, 0, len);
					// 增加联网流量
					length += len;
				}
				// Decoding happens once after all chunks are collected, so a multi-byte character
				// split across two 1024-byte reads stays intact.
				json = bout.toString("UTF-8");
				inStream.close();
				bout.close();
			} else {
				return null;
			}
		} catch (Exception e) {
			// Any failure, such as a malformed URL or a timeout, yields this marker instead of an
			// exception.
			json = "NoAvailableNet";
			e.printStackTrace();
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (bout != null) {
				try {
					bout.close();
				} catch (IOException e) {
				}
			}
			if (conn != null)
				conn.disconnect();
		}
		return json;
	}

	/**
	 * code and errorInfo are required, because getString throws JSONException if either is
	 * missing. Items are read only when code is "0" and "list" appears after the first character,
	 * and each item needs id, title and desc.
	 */
	private void evalJson(String jsonStr) throws JSONException {
		final String json = StringUtil.replaceBlank(jsonStr);
		dataList = new ArrayList<Data>();
		JSONObject jsonbeans = new JSONObject(json);
		
		investigationCode = jsonbeans.getString("code");
		investigationErrorInfo = jsonbeans.getString("errorInfo");

		// For example, {"code":"1","errorInfo":"x"} leaves dataList empty without throwing.
		if (investigationCode != null && "0".equals(investigationCode)
				&& json.indexOf("list") > 0) {
			JSONArray items = jsonbeans.getJSONArray("list");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Data data = new Data();
				data.id = item.getString("id");
				data.title = item.getString("title");
				data.desc = item.getString("desc");
				dataList.add(data);
			}
		} else {
			return;
		}	
	}
	
	/**
	 * Parses like evalJson into systemList, and also records the cycle's traffic.
	 */
	private void evalMessageJson(String jsonStr) throws JSONException {
		final String json = StringUtil.replaceBlank(jsonStr);
		systemList = new ArrayList<Data>();
		JSONObject jsonbeans = new JSONObject(json);

		systemMessageCode = jsonbeans.getString("code");
		systemMessageErrorInfo = jsonbeans.getString("errorInfo");
		String nowTime = jsonbeans.optString("nowTime", null);
		if (systemMessageCode != null && "0".equals(systemMessageCode)
				&& json.indexOf("list") > 0) {
			JSONArray items = jsonbeans.getJSONArray("list");
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				Data data = new Data();
				data.id = item.getString("id");
				data.title = item.getString("title");
				data.desc = item.getString("desc");
				systemList.add(data);
			}
		}

		// nowTime comes from the response if present, else from the stored last connection time.
		if (nowTime == null) {
			// 如果nowtime为空，从存储中读取上一次联网时间
			nowTime = TimeOperation.read(getBaseContext());
		}
		// With no time from either source, no traffic is saved; it is also skipped when parsing
		// threw earlier. saveTraffic gets 0 when Network.isGprsState is true, 1 otherwise.
		if (nowTime != null) {
			if (Network.isGprsState(getBaseContext())) {
				controller.saveTraffic(0, nowTime, length);
			} else {
				controller.saveTraffic(1, nowTime, length);
			}
		}
	}

	/**
	 * 上次保存的最大 id，没有文件时为 0
	 */
	private long readSavedId(String fileName) {
		// Also returns 0 when the trimmed content is not a number, so every received item then
		// counts as new.
		try {
			return Long.valueOf(service.readDateFile(fileName).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Holder for one list item. id stays a string and is converted with Long.valueOf for
	 * comparison and Integer.parseInt for the request code.
	 */
	private final class Data {
		public String id;

		public String title;
		public String desc;
	}

	/**
	 * 关闭一个service
	 */
	@Override
	public void onDestroy() {
		System.out.println("messageService is destroy...");
		// Only clears the flag without interrupting the thread, so the loop exits after finishing
		// its current cycle and sleep.
		messageThread.isRunning = false;
		super.onDestroy();
	}

	/**
	 * 启动或绑定到已有的service
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Only logs, since the polling thread was already started in onCreate.
		System.out.println("messageService is start...");
		super.onStart(intent, startId);
	}

	class MessageThread extends Thread {

		public boolean isRunning = true;

		@Override
		public void run() {
			while (isRunning) {
				// 22点到7点中间不提醒
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				// Polling is skipped from 23:00 through 6:59. At 22:30 hour is 22, so polling
				// still runs.
				if (hour > 22 || hour < 7) {
					// 不提醒时也等待一个间隔，避免空转
					try {
						sleep(INTERVAL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// Reset per cycle, so the traffic saved after the second request covers both
				// requests.
				length = 0;// 流量总数

				doInvestigationProcess();
				// pushDataList is null after a failed request, so a stale "0" code from an earlier
				// cycle posts nothing.
				if (investigationCode != null
						&&"0".equals(investigationCode)
						&& pushDataList != null && pushDataList.size() >= 1) {
					for (Data data : pushDataList) {
						messageIntent = new Intent(MessageService.this,
								com.lordanix.xqw.InvestigationStartActivity.class);
						Bundle b = new Bundle();
						b.putString("id", data.id);
						messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						messageIntent.addFlags(2);
						messageIntent.putExtras(b);

						// Using the item id as request code keeps pending intents for different
						// items apart. FLAG_UPDATE_CURRENT refreshes the extras of an existing one
						// with the same id.
						messagePendingIntent = PendingIntent.getActivity(
								MessageService.this,
								Integer.parseInt(data.id), messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						String title = data.title.trim();
						String desc = data.desc.trim();

						messageNotification
								.setLatestEventInfo(MessageService.this, title,
										desc, messagePendingIntent);
						// defaults only accumulate on the shared notification, so sound and
						// vibrate stay on for every later post as well.
						messageNotification.defaults |= Notification.DEFAULT_SOUND; // 声音
						messageNotification.defaults |= Notification.DEFAULT_VIBRATE; // 震动

						messageNotificationID++;
						messageNotificatioManager.notify(messageNotificationID,
								messageNotification);
					}
				}
				
				// System messages follow the same steps but open MessageListActivity.
				doSystemMessageProcess();
				if (systemMessageCode != null
						&&"0".equals(systemMessageCode)
						&& pushSystemDataList != null && pushSystemDataList.size() >= 1) {
					for (Data data : pushSystemDataList) {
						messageIntent = new Intent(MessageService.this,
								com.lordanix.xqw.controll.sys.MessageListActivity.class);
						Bundle b = new Bundle();
						b.putString("id", data.id);
						messageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						messageIntent.addFlags(2);
						messageIntent.putExtras(b);

						messagePendingIntent = PendingIntent.getActivity(
								MessageService.this,
								Integer.parseInt(data.id), messageIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						String title = data.title.trim();
						String desc = data.desc.trim();

						messageNotification
								.setLatestEventInfo(MessageService.this, title,
										desc, messagePendingIntent);
						messageNotification.defaults |= Notification.DEFAULT_SOUND; // 声音
						messageNotification.defaults |= Notification.DEFAULT_VIBRATE; // 震动

						messageNotificationID++;
						messageNotificatioManager.notify(messageNotificationID,
								messageNotification);
					}
				}

				// An interruption is only logged; the loop then checks isRunning again.
				try {
					// 间隔时间为5分钟
					sleep(INTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Builds the getSubject URL from the domain, key, SysUtil.getIMSI and the stored user id
		 * (empty when none), then fetches, parses and filters. Example: saved id 40 and list ids
		 * 38, 41, 45 give pushDataList 41 and 45, and 45 is written. The same list on the next
		 * cycle then gives an empty list.
		 */
		private void doInvestigationProcess(){
			final String apiKey = "YOUR_API_KEY";
			final String method = "getSubject";
			String userId = PreferenceUtil.getValue(MessageService.this,
					"SZXQWConfig", MessageService.this
					.getText(R.string._userid).toString(), "");
			
			// Cleared before the request so that a failure leaves pushDataList null.
			savePushId = 0;
			pushDataList = null;
			String url = Constants.DOMAIN+"api/ipush?apiKey="+apiKey+"&method="+method+"&simId="+SysUtil.getIMSI(MessageService.this)+"&userId="+userId;
			
			dataList = new ArrayList<Data>();
			//获取服务器推送 		
			String response;
			try {
				response = MessageService.this.parseJson(url);
				MessageService.this.evalJson(response);
				if(investigationCode != null
						&&"0".equals(investigationCode)){
					pushDataList = new ArrayList<Data>();
					
					// 只提醒比上次保存的最大 id 新的调研
					long lastId = readSavedId(PUSH_INVESTION_ID_NAME);
					for(Data data: dataList){
						if (Long.valueOf(data.id) > lastId)
							pushDataList.add(data);
					}
					
					// Nothing new: return before writing, so the stored id stays unchanged.
					if (pushDataList == null || pushDataList.size() <= 0) {
						return ;
					}
					// The highest id among the new items, narrowed to int, becomes the stored
					// value.
					for(Data dataId: pushDataList){
						if(Long.valueOf(dataId.id).intValue() > savePushId ){
							savePushId = Long.valueOf(dataId.id).intValue();
						}
					}
					// 要存入文件里的id
					String saveId = "" + savePushId;
					// A failed write is only logged. The old id is still stored, so the same items
					// are notified again next cycle.
					try {
						service.writeDateFile(PUSH_INVESTION_ID_NAME, saveId.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Mirrors doInvestigationProcess with method getMess, systemList, pushSystemDataList and
		 * its own id file, so the two id sequences are tracked separately.
		 */
		private void doSystemMessageProcess() {
			final String apiKey = "YOUR_API_KEY";
			final String method = "getMess";
			String userId = PreferenceUtil.getValue(MessageService.this,
					"SZXQWConfig", MessageService.this.getText(R.string._userid)
							.toString(), "");

			savePushId = 0;
			pushSystemDataList = null;
			String url = Constants.DOMAIN+"api/ipush?apiKey=" + apiKey + "&method=" + method + "&simId="
					+ SysUtil.getIMSI(MessageService.this) + "&userId=" + userId;

			systemList = new ArrayList<Data>();
			// 获取服务器推送
			String response;
			try {
				response = MessageService.this.parseJson(url);
				MessageService.this.evalMessageJson(response);
				if (systemMessageCode != null && "0".equals(systemMessageCode)) {			
					pushSystemDataList = new ArrayList<Data>();

					long lastId = readSavedId(MESSAGE_ID_NAME);
					for (Data data : systemList) {
						if (Long.valueOf(data.id) > lastId)
							pushSystemDataList.add(data);
					}

					if (pushSystemDataList == null
							|| pushSystemDataList.size() <= 0) {
						return;
					}
					for (Data dataId : pushSystemDataList) {
						if (Long.valueOf(dataId.id).intValue() > savePushId) {
							savePushId = Long.valueOf(dataId.id).intValue();
						}
					}
					// 要存入文件里的id
					String saveId = "" + savePushId;
					try {
						service.writeDateFile(MESSAGE_ID_NAME, saveId.getBytes());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
