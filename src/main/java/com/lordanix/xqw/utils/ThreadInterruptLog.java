/*
 * Installs ErrHandlerNormal as the process-wide default uncaught exception handler and chains the
 * previously installed default so it still runs; getCrashInfo returns the last crash report.
 */
package com.lordanix.xqw.utils;

import android.content.Context;

public class ThreadInterruptLog {

    /**
     * @param context
     * @param sdcardPath  日志文件存放路径
     * @param isDayLog 是否按天生成文件纪录
     */
    public static void init(Context context, String sdcardPath, boolean isDayLog) {
        Thread.UncaughtExceptionHandler thread_handler = Thread.getDefaultUncaughtExceptionHandler();
        ErrHandlerNormal normalHandler = new ErrHandlerNormal(thread_handler, context, sdcardPath,isDayLog);
        Thread.setDefaultUncaughtExceptionHandler(normalHandler);
    }

    public static String getCrashInfo(){
        return ErrHandlerNormal.getCrash();
    }

}
