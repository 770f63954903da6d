/*
 * Posted by FileDownloader when a download fails, it shows a download-failed toast, but only while
 * the downloader's weakly held context still exists.
 */
package com.calmelia.mocast;

import android.content.Context;

import com.brivono.SystemUtil;

final class DownloadFailedToast
    implements Runnable
{
    final FileDownloader downloader;

    DownloadFailedToast(FileDownloader downloader)
    {
        this.downloader = downloader;
    }

    @Override
    public final void run()
    {
        Context context = (Context)this.downloader.contextRef.get();
        if (context != null)
        {
            SystemUtil.getInstance();
            SystemUtil.makeToast(context, "下载失败").show();
        }
    }
}
