/*
 * Pairs a movement value with its axis label ("x", "y", "z" or "stop") for AccelerometerListener's
 * axis choice.
 */
package com.calmelia.mocast;

final class MotionSample
{
    String axis;
    final IMochaBrowserActivity browser;
    float value;

    public MotionSample(IMochaBrowserActivity browser, float value, String axis)
    {
        this.browser = browser;
        this.value = value;
        this.axis = axis;
    }
}
