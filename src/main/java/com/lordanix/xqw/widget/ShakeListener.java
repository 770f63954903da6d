/*
 * Registers itself with the accelerometer, turns each reading into a multiple of gravity, and
 * calls onShake when that passes the threshold, at most once per SHAKE_INTERVAL. Listening starts
 * in the constructor and lasts until stop; a later start registers again.
 */
package com.lordanix.xqw.widget;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇监听：监听加速度传感器，加速度超过阈值时回调 onShake。
 * 创建时即开始监听；stop() 后 isStop 为 true，start() 重新开始。
 */
public class ShakeListener implements SensorEventListener {

	/** 加速度阈值（重力加速度的倍数），超过即算一次摇晃 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;
	/** 两次摇晃之间的最短间隔（毫秒），一次摇晃动作只回调一次 */
	private static final long SHAKE_INTERVAL = 500;

	/**
	 * Kept so start can fetch the sensor service again after a stop.
	 */
	private Context mContext;
	private SensorManager sensorManager;
	private Sensor sensor;
	private OnShakeListener onShakeListener;
	private long lastShakeTime = 0;
	/** 是否已停止监听 */
	public boolean isStop;

	public ShakeListener(Context c) {
		mContext = c;
		start();
	}

	/** 开始监听 */
	public void start() {
		sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		// Without an accelerometer nothing is registered and no shake ever fires, yet isStop still
		// becomes false.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		isStop = false;
	}

	/** 停止监听 */
	public void stop() {
		if (sensorManager != null) {
			// unregisterListener(this) detaches this object from every sensor; sensorManager stays
			// set for the next start.
			sensorManager.unregisterListener(this);
		}
		isStop = true;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// 加速度合力与重力的倍数；静止时约为 1
		double gForce = Math.sqrt(x * x + y * y + z * z);
		if (gForce < SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// Readings over the threshold within 500 ms of the last accepted one are dropped, so one
		// vigorous shake yields one callback; lastShakeTime 0 means none has been accepted yet.
		if (lastShakeTime != 0 && now - lastShakeTime < SHAKE_INTERVAL) {
			return;
		}
		// The time is stored even with no listener set, so the interval also applies to shakes
		// nobody received.
		lastShakeTime = now;
		if (onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 摇晃回调 */
	public interface OnShakeListener {
		public void onShake();
	}
}
