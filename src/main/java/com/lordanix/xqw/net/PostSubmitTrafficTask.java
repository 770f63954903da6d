/*
 * Sends a batch of TrafficData records to the traffic statistics API as one JSON POST, then
 * records the bytes that request used as new traffic. The constructor reads the account and device
 * identifiers once. run() calls submitTraffic() on the thread that executes it, clears the list,
 * and posts any toast to the main looper. submitTraffic() marks the records submitted when the
 * server returns code 0. It also deletes stored data outside the server's current year-month, then
 * saves its own request and response size under the server time, or under the locally stored time
 * if the server sent none.
 */
package com.lordanix.xqw.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lordanix.xqw.R;
import com.lordanix.xqw.db.DatabaseController;
import com.lordanix.xqw.db.TimeOperation;
import com.lordanix.xqw.db.TrafficData;
import com.lordanix.xqw.utils.Constants;
import com.lordanix.xqw.utils.PreferenceUtil;
import com.lordanix.xqw.utils.SysUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import org.hachi.net.URL;
import org.hachi.net.www.protocol.http.HachiHttpURLConnection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交流量数据实现类
 * @ClassName: PostSubmitTrafficTask
 */
public class PostSubmitTrafficTask implements Runnable {
    private DatabaseController controller;
    private Context context;
    private List<TrafficData> data;
    private String apiKey;// api key
    private String userId;// 用户id
    private String terminal;// 终端标识
    private String simId;// simId
    private String imei;// imeiid
    /**
     * 60,000 ms, used for both the connect timeout and the read timeout.
     */
    private final int TIME_OUT = 60 * 1000;
    private final String method = "save";
    /**
     * Set only by the three catch blocks in submitTraffic(). It suppresses the self-traffic record
     * and selects the generic error toast in run().
     */
    private boolean isError = false;

    /**
     * The caller's list is stored as given and later cleared by run(). userId and terminal fall
     * back to an empty string when the SZXQWConfig preference is absent.
     */
    public PostSubmitTrafficTask(Context context, List<TrafficData> data) {
        this.context = context;
        this.data = data;
        controller = DatabaseController.getInstance(context);
        apiKey = "YOUR_API_KEY";
        userId = PreferenceUtil.getValue(context,
                "SZXQWConfig",
                context.getString(R.string._userid), "");
        terminal = PreferenceUtil.getValue(context,
                "SZXQWConfig",
                context.getString(R.string._userterminalid), "");
        simId = SysUtil.getSIM(context);
        imei = SysUtil.getIMEI(context);
    }

    @Override
    public void run() {
        // The blocking network and database work happens here, on whichever thread runs this task.
        // Only the toast is moved to the main thread.
        final String msg = submitTraffic();
        // The list is cleared whatever the outcome, so the caller's list is left empty even when
        // submission failed.
        data.clear();
        data = null;
        // A server error message takes precedence; the generic error toast only appears when an
        // exception set isError. This thread has no Looper, so the toast is shown on the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (msg != null && msg.length() > 0)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                else if (isError)
                    Toast.makeText(context, context.getString(R.string.submit_traffic_error), Toast.LENGTH_SHORT)
                            .show();
            }
        });

    }

    /**
     * 提交流量实现方法
     * @Title: submitTraffic
     */
    private String submitTraffic() {
        String serverTime = null;// 服务器时间
        String msg = null;// 返回消息
        URL url;
        HachiHttpURLConnection conn = null;
        OutputStream wr = null;
        InputStream is = null;
        byte[] buffer;
        ByteArrayOutputStream baos = null;
        long bytesLength = 0;
        try {
            // 发送的参数
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("apiKey", apiKey);
            jsonParam.put("method", method);
            jsonParam.put("userId", userId);
            jsonParam.put("terminal", terminal);
            jsonParam.put("simId", simId);
            jsonParam.put("imei", imei);
            JSONArray list = new JSONArray();
            Iterator<TrafficData> iter = data.iterator();
            JSONObject listData;
            // Each record becomes an object with gprs_size, wifi_size and date. An empty list
            // still sends an empty "list" array.
            while (iter.hasNext()) {
                TrafficData trafficData = iter.next();
                listData = new JSONObject();
                listData.put("gprs_size", trafficData._GPRS_SIZE);
                listData.put("wifi_size", trafficData._WIFI_SIZE);
                listData.put("date", trafficData._DATE);
                list.put(listData);
            }
            jsonParam.put("list", list);
            
            String params = jsonParam.toString();
            // The path is appended directly to Constants.DOMAIN, so DOMAIN must already end with a
            // slash.
            url = new URL(new StringBuilder(String.valueOf(Constants.DOMAIN)).append("api/trafficStatis").toString());
            conn = (HachiHttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            wr = conn.getOutputStream();
            buffer = params.getBytes("utf-8");
            wr.write(buffer);
            // Request body bytes are added to the connection's counter here, and response bytes
            // are added in the read loop. The total is read back after the response is handled.
            conn.http.bytesLength += buffer.length;
            wr.flush();
            int responseCode = conn.getResponseCode();
            // Any non-200 status skips parsing and leaves msg null and isError false. No toast is
            // shown, but the traffic is still recorded.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                    conn.http.bytesLength += len;
                }
                // 输出返回的json
                String response = new String(baos.toByteArray(), "utf-8");
                // json解析
                JSONObject json = new JSONObject(response);
                // 0 marks the records as submitted and a negative code yields errorInfo. A
                // positive code does neither.
                int code = json.getInt("code");
                // 提交成功标记为已提交，提交错误取出错误信息
                if (code == 0) {
                    controller.updateTrafficSubmited(data);
                } else if (code < 0) {
                    msg = json.getString("errorInfo");
                }
                // A missing nowTime throws JSONException. That sets isError even if the records
                // were already marked submitted.
                serverTime = json.getString("nowTime");
                // 按服务器时间的年月清理流量数据
                if(serverTime != null){
                    DatabaseController controller = DatabaseController.getInstance(context);
                    // Dropping the last six characters of nowTime leaves the year-month key.
                    // Records outside that month are deleted.
                    controller.deleteByNotYearMonth(serverTime.substring(0, serverTime.length() - 6));
                }
            }
            // Only reached when no exception was thrown, which is the only case where the total is
            // later saved.
            bytesLength = conn.http.bytesLength;
        } catch (JSONException e) {
            e.printStackTrace();
            isError = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            isError = true;
        } catch (IOException e) {
            e.printStackTrace();
            isError = true;
        } finally {
            if (wr != null)
                try {
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (baos != null)
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (conn != null)
                conn.disconnect();
        }
        // The local time is used when the server gave none, either because of an exception or a
        // non-200 response.
        if (serverTime == null)
            serverTime = TimeOperation.read(context);
        // Type 0 is used while Network.isGprsState reports mobile data, and type 1 otherwise.
        if (!isError && serverTime != null) {
            // 记录本次提交产生的流量
            if(Network.isGprsState(context))
                controller.saveTraffic(0, serverTime, bytesLength);
            else
                controller.saveTraffic(1, serverTime, bytesLength);
        }
        // Returns the server's errorInfo, or null when there was none.
        return msg;
    }
}
