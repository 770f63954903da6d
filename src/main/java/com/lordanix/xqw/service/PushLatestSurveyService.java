/*
 * Polls the server every ten minutes on a background thread for the count of surveys newer than
 * the highest saved survey ID, and flags and broadcasts when that count is positive. Each poll
 * also stores the bytes it read as a traffic row. onStart sets runFlag, builds the FileService
 * that getMaxSurveySaveId reads, and starts the poll thread if none exists. onDestroy clears
 * runFlag so the loop ends. Each pass resets its status, byte count and time, queries the server,
 * falls back to the stored time if needed, then saves traffic under a network-type code.
 */
package com.lordanix.xqw.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lordanix.xqw.MainActivity;
import com.lordanix.xqw.R;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.net.Network;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import org.hachi.net.URL;
import org.hachi.net.www.protocol.http.HachiHttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class PushLatestSurveyService extends Service implements Runnable {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		runFlag = false;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		runFlag = true;
		// fileService is assigned before the thread is started, so the first pass of run can
		// already read the saved ID through it.
		fileService = new FileService(getBaseContext());
		// The thread is only created while pushThread is null, so repeated start commands keep one
		// poll loop running and only set runFlag again.
		if (pushThread == null) {
			pushThread = new Thread(this);
			pushThread.start();
		}
	}

	// 保存最大问卷ID号的文件
	private final String MAX_ID_FILENAME = "investigation.txt";

	private Thread pushThread;

	private boolean runFlag = false;

	/**
	 * 10 * 60 * 1000 = 600000 ms, the pause between polls; the same value is used below as the
	 * connect and read timeout.
	 */
	private final int INTERVAL = 10 * 60 * 1000;

	private FileService fileService;

	@Override
	public void run() {
		
		DatabaseController dbController = DatabaseController
				.getInstance(getBaseContext());
		
		String time = null;
		// userId is read once before the loop and defaults to an empty string, so a later
		// preference change is not seen by the running thread.
		String userId = PreferenceUtil.getValue(getBaseContext(),
				"SZXQWConfig", getText(R.string._userid)
						.toString(), "");
		
		int userStatus = 2;
		
		long byteLength = 0;
		
		URL url =null;
		HachiHttpURLConnection conn = null; 
		InputStream reader = null;
		ByteArrayOutputStream baos = null;
		byte[] buffer = new byte[1024];
		
		// runFlag is checked once per pass, so after onDestroy the thread can still finish a
		// request and up to a full INTERVAL of sleep before leaving.
		while (runFlag) {
			userStatus = 2;
			byteLength = 0;
			time = null;
			
			String uri = Constants.DOMAIN + "api/newSubject?apiKey="
					+ "YOUR_API_KEY" + "&maxSubjectId="
					+ getMaxSurveySaveId() + "&userId=" + userId
					+ "&tradeId=1&userStatus=" + userStatus+"&method=count";
			try {
				url = new URL(uri);
				conn = (HachiHttpURLConnection) url.openConnection();
				
				conn.setConnectTimeout(10 * 60 * 1000);
				conn.setReadTimeout(10 * 60 * 1000);
				conn.setDoInput(true);
				conn.connect();
				
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
					reader = conn.getInputStream();
					baos = new ByteArrayOutputStream();
					while (true) {
						int len ;
						if((len=reader.read(buffer)) == -1) {
							break;
						}
						baos.write(buffer, 0, len);
						// The connection's own byte counter grows with each chunk; it is copied to
						// byteLength only after the whole response is handled, so an exception
						// before that leaves byteLength at 0 for this pass.
						conn.http.bytesLength += len;
					}
					String responseJsonStr=new String(baos.toByteArray(),"utf-8");
					JSONObject responseJson = new JSONObject(responseJsonStr);
					// nowTime is read before the code check, so the traffic row uses server time
					// even when code is not 0. A missing nowTime leaves time null, and the stored
					// time is used below.
					time = responseJson.optString("nowTime", null);
					if (responseJson.getInt("code") == 0) {
						String countStr = responseJson.getString("count");
						// A non-numeric count makes parseInt throw, which the generic catch
						// absorbs, so no broadcast is sent for that pass.
						if (countStr.length() > 0) {
							int num = Integer.parseInt(countStr);
							if (num > 0) {
								MainActivity.NEW_SURVEY_FLAG = true;
								Intent intentSend = new Intent("com.lordanix.xqw.MainActivity.SURVEY_COUNT_RECEIVER");
								sendBroadcast(intentSend);
								
							}
						} 
					}
					
				}
				byteLength = conn.http.bytesLength;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(baos != null){
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(conn != null){
					conn.disconnect();
				}
			}
			
			// time is cleared at the start of each poll, so the stored time is read whenever no
			// server nowTime arrives.
			if (time == null) {
				time = TimeOperation.read(getBaseContext());
			}
			// A traffic row is written only when some time is known; the first argument is 0 on a
			// GPRS connection and 1 otherwise.
			if (time != null) {
				if (Network.isGprsState(getBaseContext())) {
					dbController.saveTraffic(0, time, byteLength);
				} else {
					dbController.saveTraffic(1, time, byteLength);
				}
			}
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the text read from investigation.txt, or "0" when reading throws; the result goes
	 * straight into the maxSubjectId query parameter.
	 */
	private String getMaxSurveySaveId() {
		String maxId = "0";
		try {
			maxId = fileService.readDateFile(MAX_ID_FILENAME);
			StringUtil.isEmpty(maxId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return maxId;
	}

}
