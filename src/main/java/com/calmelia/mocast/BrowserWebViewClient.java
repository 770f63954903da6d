/*
 * Routes web-view navigation through the activity. URLs the activity recognises as internal,
 * phone, mail, SMS or map links are withheld from normal loading. Page start and finish toggle the
 * activity's progress display and record the current URL. After each page finishes, it also asks
 * the page script, through jsinterface and the activity's jsValues map, whether it supports the
 * android protocol.
 */
package com.calmelia.mocast;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivono.Logger;

final class BrowserWebViewClient extends WebViewClient
{
    final IMochaBrowserActivity activity;

    String interfaceName = "javascript";

    private BrowserWebViewClient(IMochaBrowserActivity activity)
    {
        this.activity = activity;
    }

    BrowserWebViewClient(IMochaBrowserActivity activity, byte unused)
    {
        this(activity);
    }

    /**
     * Seeds jsValues with "false" and runs a script that writes the answer back under
     * interfaceName. It then blocks the calling thread for 200 ms before reading, and returns true
     * only when the stored value is exactly "1".
     */
    private boolean isMapPage()
    {
        this.activity.jsValues.put(this.interfaceName, "false");
        this.activity.webView.loadUrl("javascript:if(window.jsinterface){    if(window.hasiMochaProtocol('android')){        window.jsinterface.set('" + this.interfaceName + "','true');" + "    }else{" + "        window.jsinterface.set('" + this.interfaceName + "','false');" + "    }" + "}");
        try
        {
            // Give the page script time to report back
            Thread.sleep(200L);
        }
        catch (InterruptedException e)
        {
        }
        String value = this.activity.jsValues.get(this.interfaceName);
        Log.i("HDT Mobile", "isMapPage: getValue: value=" + value);
        return "1".equals(value);
    }

    @Override
    public final void onLoadResource(WebView view, String url)
    {
        // The first check that claims a URL stops the chain, so a resource reaches the default
        // handling only when none of them matches.
        if (!IMochaBrowserActivity.isInternalUrl(this.activity, url))
            if (!this.activity.isPhoneUrl(url))
                if (!this.activity.isMailUrl(url))
                    if (!this.activity.isSmsUrl(url))
                        if (!this.activity.isMapUrl(url))
                            super.onLoadResource(view, url);
    }

    @Override
    public final void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // 0 is View.VISIBLE, so a hidden view is shown once a page has loaded.
        if (view.getVisibility() != 0)
            view.setVisibility(0);
        IMochaBrowserActivity.hideProgress(this.activity);
        this.isMapPage();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        IMochaBrowserActivity.showProgress(this.activity);
        // currentUrl is set before the superclass runs, so it already holds the new address while
        // the page loads.
        this.activity.currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
        Logger.logVerbose();
        IMochaBrowserActivity.hideProgress(this.activity);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        // Returning true tells the web view not to load the URL itself; the checks run in the same
        // order as in onLoadResource.
        if (IMochaBrowserActivity.isInternalUrl(this.activity, url))
            return true;
        if (this.activity.isPhoneUrl(url))
            return true;
        if (this.activity.isMailUrl(url))
            return true;
        if (this.activity.isSmsUrl(url))
            return true;
        if (this.activity.isMapUrl(url))
            return true;
        return super.shouldOverrideUrlLoading(view, url);
    }
}
