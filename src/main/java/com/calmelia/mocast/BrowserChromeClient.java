/*
 * Links web-view window events to the activity: a page closing its window finishes the activity,
 * and each received page title becomes the activity title.
 */
package com.calmelia.mocast;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BrowserChromeClient extends WebChromeClient
{
    final IMochaBrowserActivity activity;

    private BrowserChromeClient(IMochaBrowserActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The byte argument is ignored; this constructor only delegates to the private one.
     */
    BrowserChromeClient(IMochaBrowserActivity activity, byte unused)
    {
        this(activity);
    }

    @Override
    public final void onCloseWindow(WebView view)
    {
        Log.i("HDT Mobile", "onCloseWindow:");
        super.onCloseWindow(view);
        this.activity.finish();
    }

    @Override
    public final void onProgressChanged(WebView view, int progress)
    {
        super.onProgressChanged(view, progress);
    }

    @Override
    public final void onReceivedTitle(WebView view, String title)
    {
        super.onReceivedTitle(view, title);
        this.activity.setTitle(title);
    }
}
