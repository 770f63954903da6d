/*
 * Records uncaught exceptions as plain-text crash reports, then hands each one to the handler that
 * was installed before. On each crash it gathers the package version and every field of Build, and
 * adds the time, thread, exception and stack frames. It puts all of this into one static buffer
 * and writes the buffer to a log file under the given path when external storage is mounted. The
 * buffer outlives the handler call, so getCrash returns the latest report later.
 */
package com.lordanix.xqw.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * uncaughtException 异常捕获
 *
 */
class ErrHandlerNormal implements Thread.UncaughtExceptionHandler{

    /**
     * Shared by all instances; holds only the most recent report, and is empty before the first
     * crash.
     */
    private static StringBuffer buffer = new StringBuffer(100);

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Thread.UncaughtExceptionHandler preHandler;
    private Context context;

    //system devices info and soft version info
    private List<String> deviceCrashList = new ArrayList<String>(10);

    private final String TAG = getClass().getSimpleName();
    private String filePath = "";
    private boolean isDayLog;

    /**
     * isDayLog chooses per-day files that are appended to, rather than one file that is
     * overwritten on each crash.
     */
    public ErrHandlerNormal(Thread.UncaughtExceptionHandler preHandler,Context context,String sdcardPath,boolean isDayLog) {
        this.preHandler = preHandler;
        this.context = context;
        this.filePath = sdcardPath;
        this.isDayLog = isDayLog;
    }

    /**
     * 获取相关错失信息
     */
    public static String getCrash(){
        return buffer.toString();
    }

    //拦截异常 打印成日志
    public synchronized void uncaughtException(Thread thread, Throwable throwable) {
        try {
            collectCrashDeviceInfo();

            String error_time = dateFormat.format(new Date());
            // Thread's toString gives its name, priority and group.
            String error_msg = error_time + ", thread" + thread + "is terminate！error：" + throwable;

            // Reset so the report holds only this crash.
            buffer.setLength(0);
            for (String device : deviceCrashList) {
                buffer.append(device);
                buffer.append("\r\n");
            }
            buffer.append(error_msg).append("\r\n");
            StackTraceElement[] elements = throwable.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                buffer.append(String.valueOf(elements[i]));
                buffer.append("\r\n");
            }

            // Without mounted storage the report stays only in the buffer.
            if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {

                // The first ten characters of the timestamp are its yyyy-MM-dd part, giving one
                // file per day.
                String file_path = filePath+"/thread_crash_log."+ error_time.substring(0,10);
                if (!isDayLog) {
                    file_path = filePath+"/thread_crash_log";
                }

                File crash_log_path = new File(filePath);
                if (!crash_log_path.exists()) {
                    crash_log_path.mkdirs();
                }

                FileWriter file_writer = null;
                BufferedWriter buffered_writer = null;
                try {
                    // Appends for day logs; otherwise truncates, so the fixed file keeps only the
                    // latest crash.
                    file_writer = new FileWriter(file_path, isDayLog);
                    buffered_writer = new BufferedWriter(file_writer, 65536);
                    buffered_writer.write(buffer.toString());
                    buffered_writer.flush();
                } catch (Exception e) {
                    throw e;
                } finally {
                    // The nested finally closes the FileWriter even if closing the BufferedWriter
                    // throws.
                    try {
                        if (null != buffered_writer) {
                            buffered_writer.close();
                        }
                    } finally {
                        if (null != file_writer) {
                            file_writer.close();
                        }
                    }
                }

            }
        } catch (Exception e) {
            // failures while logging must not keep the previous handler from running
        }

        //原来的处理
        if (preHandler != null) {
            preHandler.uncaughtException(thread, throwable);
        }
    }

    //TODO:可补充其它设备信息
    //收集设备信息
    private void collectCrashDeviceInfo() {
        try {
            // Cleared first so repeated crashes don't stack duplicate entries.
            deviceCrashList.clear();
            // Class for retrieving various kinds of information related to the
            // application packages that are currently installed on the device.
            // You can find this class through getPackageManager().
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is recorded with a placeholder rather than the text null.
                String versionName = pi.versionName == null ? "VersionName not set"
                        : "versionName:" + pi.versionName;
                deviceCrashList.add(versionName);
                deviceCrashList.add("VersionCode:" + pi.versionCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while collect package info", e);
        }
        // Use reflection to collect all the relevant device info
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                // setAccessible allows non-public fields, and get(null) reads static values; any
                // field that fails is logged and skipped without ending the loop.
                field.setAccessible(true);
                deviceCrashList.add(field.getName() + ": " + field.get(null));
            } catch (Exception e) {
                Log.e(TAG, "Error while collect crash info", e);
            }
        }
    }

}
