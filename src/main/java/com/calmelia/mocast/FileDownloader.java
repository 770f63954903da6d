/*
 * Downloads one URL into a file named after the URL's last path segment, inside the storage path
 * from SystemUtil. start2 either opens videos directly or starts a thread that calls run. run
 * requests the remaining byte range, copies the body in 1024-byte chunks and moves through states
 * 0 (running), 2 (done) and 4 (failed); state 3 is handled as a cancellation. Every state change
 * and every chunk calls notifyStateChanged, which informs Observers with a DownloadTask and
 * updates one status-bar notification, while toasts go through the supplied Handler.
 */
package com.calmelia.mocast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.brivono.Logger;
import com.brivono.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Observable;

public final class FileDownloader extends Observable
    implements Runnable
{
    private Notification notification;
    private boolean videoOpened = false;
    private int totalLength;
    private URL url;
    private int downloadedBytes;
    private int state;
    /**
     * Held weakly so a running download does not keep the Context alive; every use re-reads it and
     * skips its work once it has been cleared.
     */
    WeakReference contextRef;
    private String filePath;
    private RandomAccessFile outputFile = null;
    private InputStream inputStream = null;
    private HttpURLConnection connection = null;
    /**
     * Starts at -1 so the first whole percentage, even 0, always differs and produces a
     * notification.
     */
    int progress = -1;
    private Handler handler;

    public FileDownloader(Context context, URL url, Handler handler)
    {
        this.url = url;
        this.handler = handler;
        this.totalLength = -1;
        this.downloadedBytes = 0;
        this.state = 0;
        this.contextRef = new WeakReference<>(context);
        Context storedContext = (Context)this.contextRef.get();
        if (storedContext != null)
        {
            SystemUtil.getInstance();
            this.filePath = SystemUtil.getStoragePath(storedContext);
        }
        // If the context was already gone, filePath is still null here, and string concatenation
        // makes the path begin with "null".
        this.filePath = (this.filePath + "/" + getFileName(url));
    }

    private static void cancelNotification(Context context, Notification notification)
    {
        if (notification != null)
        {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's hashCode is its id, matching showNotification, so only the same
            // Notification object can be cancelled this way.
            nm.cancel(notification.hashCode());
        }
    }

    private void closeInputStream()
    {
        if (this.inputStream != null)
        {
            try
            {
                this.inputStream.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void closeOutputFile()
    {
        if (this.outputFile != null)
        {
            try
            {
                this.outputFile.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void disconnectConnection()
    {
        try
        {
            if (this.connection != null)
                this.connection.disconnect();
        }
        catch (Exception e)
        {
            Logger.logError(e);
        }
    }

    private float getProgressPercent()
    {
        // Float arithmetic: 512 of 2048 bytes gives 25.0. Before the response arrives, totalLength
        // is -1, so the result is zero or negative rather than an exception.
        return (float)this.downloadedBytes / this.totalLength * 100.0F;
    }

    private static String getFileName(URL downloadUrl)
    {
        // getFile keeps the query, so "/files/app.apk?v=2" becomes "/files/app.apk" and then
        // "app.apk"; a path ending in a slash yields an empty name.
        String path = downloadUrl.getFile();
        int queryStart = path.indexOf("?");
        if (queryStart != -1)
            path = path.substring(0, queryStart);
        int lastSlash = path.lastIndexOf('/');
        return path.substring(lastSlash + 1);
    }

    private void notifyStateChanged()
    {
        // The snapshot goes to Observers before any notification work, so they see every state and
        // chunk even when the context is gone.
        DownloadTask task = new DownloadTask();
        task.status = this.state;
        task.progress = getProgressPercent();
        task.url = this.filePath;
        task.filePath = this.url.toString();
        setChanged();
        notifyObservers(task);
        if (this.state == 2)
        {
            Context context = (Context)this.contextRef.get();
            if (context != null)
            {
                cancelNotification(context, this.notification);
                if (this.notification == null)
                {
                    this.notification = new Notification();
                    this.notification.icon = android.R.drawable.stat_sys_download;
                    this.notification.tickerText = "下载完成";
                    this.notification.flags = 2;
                    this.notification.flags = 16;
                }
                Intent intent = new Intent();
                // The extension is everything after the last dot, so "/sdcard/d/app.apk" gives
                // "apk"; with no dot, the whole path is used.
                String extension = this.filePath.substring(1 + this.filePath.lastIndexOf("."), this.filePath.length());
                if (FileTypes.isApk(extension))
                {
                    // Downloaded packages are handed straight to the installer
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(this.filePath)), "application/vnd.android.package-archive");
                    context.startActivity(intent);
                }
                else
                {
                    // Other files get a completion toast naming the file, posted through the
                    // handler, and the notification is reposted with the same text.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, android.R.string.copy, intent, 134217728);
                    String fileName = getFileName(this.url);
                    String message = fileName + "下载完成";
                    this.handler.post(new MessageToastRunnable(this, message));
                    this.notification.setLatestEventInfo(context, "", message, pendingIntent);
                    showNotification(context, this.notification);
                }
            }
        }
        else if (this.state == 0)
        {
            // The first progress event for a file ending in .mp4 opens the download's URL in a
            // video player. videoOpened stays set until a cancellation clears it.
            if ((!this.videoOpened) && (this.filePath.endsWith(".mp4")))
            {
                openVideo((Context)this.contextRef.get(), task.filePath);
                this.videoOpened = true;
            }
            int percent = (int)getProgressPercent();
            // The notification is reposted only when the whole percent changes, so 1024-byte
            // chunks do not repost it every time; .mp4 URLs get no progress notification.
            if ((percent != this.progress) && (!this.url.toString().endsWith(".mp4")))
            {
                this.progress = percent;
                Context context = (Context)this.contextRef.get();
                if (context != null)
                {
                    if (this.notification == null)
                    {
                        this.notification = new Notification();
                        this.notification.icon = android.R.drawable.stat_sys_download;
                        this.notification.tickerText = "开始下载";
                        this.notification.flags = 2;
                        this.notification.flags = 16;
                    }
                    else
                    {
                        this.notification.tickerText = "正在下载";
                    }
                    Intent intent = new Intent();
                    intent.addFlags(536870912);
                    String progressText = "进度 " + this.progress + "%";
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                    this.notification.setLatestEventInfo(context, "正在下载......", progressText, pendingIntent);
                    showNotification(context, this.notification);
                }
            }
        }
        else if (this.state == 3)
        {
            Context context = (Context)this.contextRef.get();
            if (context != null)
            {
                cancelNotification(context, this.notification);
                if (this.notification != null)
                {
                    this.notification = new Notification();
                    this.notification.icon = android.R.drawable.stat_sys_download;
                    this.notification.tickerText = "下载被取消";
                    this.notification.flags = 2;
                    this.notification.flags = 16;
                }
                Intent intent = new Intent(context, IMochaBrowserActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, android.R.string.copy, intent, 134217728);
                this.notification.setLatestEventInfo(context, "下载已被取消", "点击重新开始下载", pendingIntent);
                showNotification(context, this.notification);
            }
            this.videoOpened = false;
        }
        else if (this.state == 4)
        {
            // Failure only posts a toast through the handler, because this path is reached from
            // run on the download thread.
            this.handler.post(new DownloadFailedToast(this));
        }
        Logger.logWarning();
    }

    private static void openVideo(Context context, String videoUrl)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.parse(videoUrl), "video/*");
        context.startActivity(intent);
    }

    private static void showNotification(Context context, Notification notification)
    {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notification.hashCode(), notification);
    }

    private void setErrorState()
    {
        this.state = 4;
        notifyStateChanged();
    }

    /**
     * Reads until the stream reports -1. Each chunk is written at the file's current position,
     * counted and reported, so observers get one event per read of up to 1024 bytes.
     */
    private void transferData()
        throws IOException
    {
        byte[] data = new byte[1024];
        int count = inputStream.read(data);
        for(; -1 != count; count = inputStream.read(data))
        {
            outputFile.write(data, 0, count);
            downloadedBytes += count;
            notifyStateChanged();
        }
    }

    public final void start2()
    {
        String extension = this.filePath.substring(1 + this.filePath.lastIndexOf("."), this.filePath.length());
        Context context = (Context)this.contextRef.get();
        if (FileTypes.isVideo(extension))
        {
            // Videos are streamed directly instead of downloaded
            FileDownloader.openVideo(context, this.url.toString());
        }
        else
        {
            if (FileTypes.isApk(extension))
            {
                SystemUtil.getInstance();
                SystemUtil.makeToast(context, "正在下载").show();
            }
            SystemUtil.getInstance();
            // Without mounted external storage, nothing is started and only a toast is shown.
            if (!SystemUtil.isExternalStorageMounted())
            {
                SystemUtil.getInstance();
                SystemUtil.makeToast(context, "SD卡不存在，下载失败!").show();
            }
            else
            {
                // State 0 is reported once before the thread starts, so observers and the
                // notification show the download before any bytes arrive.
                this.state = 0;
                notifyStateChanged();
                new Thread(this).start();
            }
        }
    }

    @Override
    public final void run()
    {
        int connected = 1;
        try
        {
            connection = (HttpURLConnection)url.openConnection();
            // The Range header asks for bytes from downloadedBytes onward, and the file is later
            // positioned at the same offset, so a repeated run appends after what was already
            // written.
            connection.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
            connection.connect();
            // Any status outside 200-299 fails. So does a missing or zero content length, since
            // getContentLength returns -1 when the length is unknown.
            if(connection.getResponseCode() / 100 != 2)
            {
                setErrorState();
                connected = 0;
            }
            else if((totalLength = connection.getContentLength()) <= 0)
            {
                setErrorState();
                connected = 0;
            }
            else
                inputStream = connection.getInputStream();
            // connected stays 1 only when both checks passed and the input stream is open.
            if(connected == 1)
            {
                notifyStateChanged();
                outputFile = new RandomAccessFile(filePath, "rw");
                outputFile.seek(downloadedBytes);
                transferData();
                state = 2;
                notifyStateChanged();
            }
        }
        catch(Exception e)
        {
            setErrorState();
            Logger.logError(e);
        }
        finally
        {
            // Cleanup runs on success and on every failure; each step swallows or logs its own
            // errors, so the later steps still run.
            closeOutputFile();
            closeInputStream();
            disconnectConnection();
        }
    }
}
