/*
 * Posted by FileDownloader when a download completes, it shows its message as a toast and does
 * nothing once the downloader's weakly held context has been cleared.
 */
package com.calmelia.mocast;

import android.content.Context;

import com.brivono.SystemUtil;

final class MessageToastRunnable
    implements Runnable
{
    private final String message;
    final FileDownloader downloader;

    MessageToastRunnable(FileDownloader downloader, String message)
    {
        this.downloader = downloader;
        this.message = message;
    }

    @Override
    public final void run()
    {
        Context context = (Context)this.downloader.contextRef.get();
        if (context != null)
        {
            SystemUtil.getInstance();
            SystemUtil.makeToast(context, this.message).show();
        }
    }
}
