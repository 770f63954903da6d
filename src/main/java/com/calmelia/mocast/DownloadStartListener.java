/*
 * Hands every download the web view starts to the activity's handleDownload, passing only the URL;
 * user agent, content disposition, MIME type and length are ignored.
 */
package com.calmelia.mocast;

import android.util.Log;
import android.webkit.DownloadListener;

final class DownloadStartListener
    implements DownloadListener
{
    final IMochaBrowserActivity activity;

    DownloadStartListener(IMochaBrowserActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
    {
        Log.i("HDT Mobile", " onDownloadStart-->" + url);
        IMochaBrowserActivity.handleDownload(this.activity, url);
    }
}
