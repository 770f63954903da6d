package com.calmelia.mocast;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

final class AccelerometerListener implements SensorEventListener
{
    final IMochaBrowserActivity activity;

    AccelerometerListener(IMochaBrowserActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        if (this.activity.webView != null)
        {
            float f1 = event.values[0];
            float f2 = event.values[1];
            float f3 = event.values[2];
            this.activity.filterX.add(f1);
            this.activity.filterY.add(f2);
            this.activity.filterZ.add(f3);
            float f4 = f1 - this.activity.filterX.average();
            float f5 = f2 - this.activity.filterY.average();
            float f6 = f3 - this.activity.filterZ.average();
            Log.i("HDT Mobile", "value valueX:" + f1 + "  valueY:" + f2 + "  valueZ:" + f3);
            MotionSample stopMotion = new MotionSample(activity, 0.0F, "stop");
            this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
            this.activity.scriptBuilder.append("javascript:iMochaAccelerometer(");
            float f7 = f1 / -10.0F;
            if (f7 > 1.0F)
                f7 = 1.0F;
            else if (f7 < -1.0F)
                f7 = -1.0F;
            this.activity.scriptBuilder.append(f7);
            this.activity.scriptBuilder.append(",");
            float f8 = f2 / -10.0F;
            if (f8 > 1.0F)
                f8 = 1.0F;
            else if (f8 < -1.0F)
                f8 = -1.0F;
            this.activity.scriptBuilder.append(f8);
            this.activity.scriptBuilder.append(",");
            float f9 = f3 / -10.0F;
            if (f9 > 1.0F)
                f9 = 1.0F;
            else if (f9 < -1.0F)
                f9 = -1.0F;
            this.activity.scriptBuilder.append(f9);
            this.activity.scriptBuilder.append(")");
            Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
            this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
            MotionSample sampleX = new MotionSample(activity, f4, "x");
            MotionSample sampleY = new MotionSample(activity, f5, "y");
            MotionSample chosen = new MotionSample(activity, f6, "z");
            // Pick the axis with the strongest movement above the threshold
            if (Math.abs(f6) > 2.0F)
            {
                if (Math.abs(stopMotion.value) > Math.abs(f6))
                    chosen = stopMotion;
            }
            else
            {
                chosen = stopMotion;
            }
            if ((Math.abs(f4) > 2.0F) && !(Math.abs(chosen.value) > Math.abs(f4)))
                chosen = sampleX;
            if ((Math.abs(f5) > 2.0F) && !(Math.abs(chosen.value) > Math.abs(f5)))
                chosen = sampleY;
            String str1;
            if (chosen.axis.equals("x"))
            {
                if (chosen.value > 0.0F)
                    str1 = "left";
                else
                    str1 = "right";
            }
            else if (chosen.axis.equals("y"))
            {
                if (chosen.value > 0.0F)
                    str1 = "forward";
                else
                    str1 = "backward";
            }
            else if (chosen.axis.equals("z"))
            {
                if (chosen.value > 0.0F)
                    str1 = "up";
                else
                    str1 = "down";
            }
            else
            {
                str1 = "stop";
            }
            if (!str1.equals("stop"))
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaDirection('").append(str1).append("')");
                Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaShake()");
                Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
                this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
            }
        }
    }
}
