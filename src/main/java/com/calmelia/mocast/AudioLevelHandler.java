/*
 * Converts microphone sample buffers, delivered as messages, into a 0-to-1 loudness value for the
 * web page. The first buffers set a background baseline through the activity's levelCalibrator.
 * After that, each level is smoothed, taken relative to the baseline, scaled, clamped and passed
 * to iMochaMicrophoneCallback.
 */
package com.calmelia.mocast;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.Locale;

final class AudioLevelHandler extends Handler
{
    final IMochaBrowserActivity activity;

    AudioLevelHandler(IMochaBrowserActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message)
    {
        // Only messages with what 1 carry sample data; obj must be the byte array and arg1 the
        // count it is divided by.
        if (message.what != 1)
            return;
        Log.i("HDT Mobile", "value:start");
        byte[] samples = (byte[])message.obj;
        int sampleCount = message.arg1;
        int energy = 0;
        for (int j = 0; j < samples.length; j++)
            energy += samples[j] * samples[j];
        // Sum of squares over the whole array divided by arg1, so samples {3, -4} with arg1 2 give
        // 25 / 2 = 12.5. Float division means an arg1 of zero yields Infinity or NaN, not an
        // exception.
        float level = (float)energy / sampleCount;
        Log.i("HDT Mobile", "value0:" + level + " record_base:" + this.activity.recordBase);
        // -1 is the sentinel for no baseline yet. When calibrate returns true, its baseline is
        // stored and the smoother is reset before any level is added to it.
        if (this.activity.recordBase == -1.0F)
        {
            // Still calibrating the background noise level
            if (this.activity.levelCalibrator.calibrate(level))
            {
                this.activity.recordBase = this.activity.levelCalibrator.baseline();
                this.activity.levelSmoother.reset();
            }
        }
        else
        {
            this.activity.levelSmoother.add(level);
            float smoothed = this.activity.levelSmoother.average();
            Log.i("HDT Mobile", "value1:" + smoothed + " record_base:" + this.activity.recordBase);
            float aboveBase = smoothed - this.activity.recordBase;
            Log.i("HDT Mobile", "value2:" + aboveBase);
            // Two divisions by 10 map the level above the baseline onto the callback's range:
            // smoothed 80 with baseline 30 gives 50 / 100 = 0.5.
            float scaled = aboveBase / 10.0F;
            Log.i("HDT Mobile", "value3:" + scaled);
            float normalized = scaled / 10.0F;
            // The US-locale format rounds to at most three fraction digits, with a dot separator,
            // before parsing back. Values of 1000 or more gain a grouping comma, which parseFloat
            // rejects.
            String formatted = DecimalFormat.getNumberInstance(Locale.US).format(normalized);
            try
            {
                normalized = Float.parseFloat(formatted);
            }
            catch (Exception e)
            {
                normalized = this.activity.recordBase;
            }
            Log.i("HDT Mobile", "value4:" + normalized);
            if (normalized > 1.0F)
                normalized = 1.0F;
            else if (normalized < 0.0F)
                normalized = 0.0F;
            // With sendAlways every level is sent; otherwise only levels strictly above 0.5 are
            // sent, so exactly 0.5 is dropped.
            if (this.activity.sendAlways)
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaMicrophoneCallback('").append(normalized).append("')");
                Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
            }
            else if (normalized > 0.5D)
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaMicrophoneCallback('").append(normalized).append("')");
                Log.i("HDT Mobile", "loadUrlStart");
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
                Log.i("HDT Mobile", "loadUrlEnd");
            }
        }
        Log.i("HDT Mobile", "value:end");
    }
}
