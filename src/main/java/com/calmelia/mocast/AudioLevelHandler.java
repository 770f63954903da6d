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
        if (message.what != 1)
            return;
        Log.i("HDT Mobile", "value:start");
        byte[] samples = (byte[])message.obj;
        int sampleCount = message.arg1;
        int energy = 0;
        for (int j = 0; j < samples.length; j++)
            energy += samples[j] * samples[j];
        float level = (float)energy / sampleCount;
        Log.i("HDT Mobile", "value0:" + level + " record_base:" + this.activity.recordBase);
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
            float f1 = this.activity.levelSmoother.average();
            Log.i("HDT Mobile", "value1:" + f1 + " record_base:" + this.activity.recordBase);
            float f2 = f1 - this.activity.recordBase;
            Log.i("HDT Mobile", "value2:" + f2);
            float f3 = f2 / 10.0F;
            Log.i("HDT Mobile", "value3:" + f3);
            float f4 = f3 / 10.0F;
            String str = DecimalFormat.getNumberInstance(Locale.US).format(f4);
            try
            {
                f4 = Float.parseFloat(str);
            }
            catch (Exception e)
            {
                f4 = this.activity.recordBase;
            }
            Log.i("HDT Mobile", "value4:" + f4);
            if (f4 > 1.0F)
                f4 = 1.0F;
            else if (f4 < 0.0F)
                f4 = 0.0F;
            if (this.activity.sendAlways)
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaMicrophoneCallback('").append(f4).append("')");
                Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
            }
            else if (f4 > 0.5D)
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaMicrophoneCallback('").append(f4).append("')");
                Log.i("HDT Mobile", "loadUrlStart");
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
                Log.i("HDT Mobile", "loadUrlEnd");
            }
        }
        Log.i("HDT Mobile", "value:end");
    }
}
