/*
 * A web view that reports every touch to the activity's touchTracker before the normal touch
 * handling runs, and returns whatever that handling returns.
 */
package com.calmelia.mocast;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class TouchAwareWebView extends WebView
{
    final IMochaBrowserActivity activity;

    TouchAwareWebView(IMochaBrowserActivity activity, Context context)
    {
        super(context);
        this.activity = activity;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event)
    {
        this.activity.touchTracker.onTouch();
        return super.onTouchEvent(event);
    }
}
