/*
 * Turns each accelerometer reading into calls on the activity's web page. Every reading is fed
 * into the activity's per-axis filters, and the raw values are scaled into an iMochaAccelerometer
 * call. Each axis's deviation from its filter average then decides whether a direction is also
 * reported through iMochaDirection and iMochaShake. All script text is built in the activity's
 * shared scriptBuilder, and nothing happens until the activity has a webView.
 */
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

    /**
     * Accuracy changes are ignored; only the values carried by each event are used.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public final void onSensorChanged(SensorEvent event)
    {
        // Readings that arrive before the web view exists are dropped, so the filters are not fed
        // either.
        if (this.activity.webView != null)
        {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            this.activity.filterX.add(x);
            this.activity.filterY.add(y);
            this.activity.filterZ.add(z);
            // Each move value is the reading's distance from its axis filter's average, and that
            // average already includes this reading.
            float moveX = x - this.activity.filterX.average();
            float moveY = y - this.activity.filterY.average();
            float moveZ = z - this.activity.filterZ.average();
            Log.i("HDT Mobile", "value valueX:" + x + "  valueY:" + y + "  valueZ:" + z);
            // A zero-valued sample labelled stop is the default choice when no axis moves enough.
            MotionSample stopMotion = new MotionSample(activity, 0.0F, "stop");
            // AudioLevelHandler also builds scripts in scriptBuilder, so it is emptied before each
            // script is built.
            this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
            this.activity.scriptBuilder.append("javascript:iMochaAccelerometer(");
            // Each axis is divided by -10 and clamped to [-1, 1], so 9.8 becomes -0.98 and -15
            // becomes 1.0, with the sign flipped relative to the sensor.
            float scaledX = x / -10.0F;
            if (scaledX > 1.0F)
                scaledX = 1.0F;
            else if (scaledX < -1.0F)
                scaledX = -1.0F;
            this.activity.scriptBuilder.append(scaledX);
            this.activity.scriptBuilder.append(",");
            float scaledY = y / -10.0F;
            if (scaledY > 1.0F)
                scaledY = 1.0F;
            else if (scaledY < -1.0F)
                scaledY = -1.0F;
            this.activity.scriptBuilder.append(scaledY);
            this.activity.scriptBuilder.append(",");
            float scaledZ = z / -10.0F;
            if (scaledZ > 1.0F)
                scaledZ = 1.0F;
            else if (scaledZ < -1.0F)
                scaledZ = -1.0F;
            this.activity.scriptBuilder.append(scaledZ);
            this.activity.scriptBuilder.append(")");
            Log.i("HDT Mobile", this.activity.scriptBuilder.toString());
            this.activity.webView.loadUrl(this.activity.scriptBuilder.toString());
            MotionSample sampleX = new MotionSample(activity, moveX, "x");
            MotionSample sampleY = new MotionSample(activity, moveY, "y");
            MotionSample chosen = new MotionSample(activity, moveZ, "z");
            // Pick the axis with the strongest movement above the threshold
            if (Math.abs(moveZ) > 2.0F)
            {
                if (Math.abs(stopMotion.value) > Math.abs(moveZ))
                    chosen = stopMotion;
            }
            else
            {
                chosen = stopMotion;
            }
            // A later axis wins ties, because it replaces the current choice unless that choice is
            // strictly larger. With moveX 3, moveY -4 and moveZ 1, the choice goes stop, then x,
            // then y.
            if ((Math.abs(moveX) > 2.0F) && !(Math.abs(chosen.value) > Math.abs(moveX)))
                chosen = sampleX;
            if ((Math.abs(moveY) > 2.0F) && !(Math.abs(chosen.value) > Math.abs(moveY)))
                chosen = sampleY;
            String direction;
            if (chosen.axis.equals("x"))
            {
                // Positive x maps to left, positive y to forward and positive z to up; the label,
                // not the value, selects the branch.
                if (chosen.value > 0.0F)
                    direction = "left";
                else
                    direction = "right";
            }
            else if (chosen.axis.equals("y"))
            {
                if (chosen.value > 0.0F)
                    direction = "forward";
                else
                    direction = "backward";
            }
            else if (chosen.axis.equals("z"))
            {
                if (chosen.value > 0.0F)
                    direction = "up";
                else
                    direction = "down";
            }
            else
            {
                direction = "stop";
            }
            // Only a real movement reaches the page. The direction call is always followed by
            // iMochaShake, and each one rebuilds scriptBuilder from empty.
            if (!direction.equals("stop"))
            {
                this.activity.scriptBuilder.delete(0, this.activity.scriptBuilder.length());
                this.activity.scriptBuilder.append("javascript:iMochaDirection('").append(direction).append("')");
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
