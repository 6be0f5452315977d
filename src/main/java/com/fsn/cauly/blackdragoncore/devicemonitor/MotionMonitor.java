/*
 * Drives three motion features from one SensorEventListener. Every start or stop flag change, and
 * every pause or resume, leads to update(). update() drops all registrations, then registers the
 * accelerometer if any feature is on and the magnetometer only for heading. onSensorChanged caches
 * the latest reading of each sensor, reports tilt and shake from accelerometer events, and
 * computes heading whenever both readings exist.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Heading (accelerometer and magnetic field, azimuth in whole degrees), tilt (accelerometer x, y, z) and shake
 * (acceleration above a threshold).
 */
public class MotionMonitor extends PausableMonitor implements SensorEventListener {
	/**
	 * This is 1.5 g, about 14.71 m/s². The accelerometer includes gravity, so a device at rest
	 * reads about 9.81 and stays under the threshold.
	 */
	static final float SHAKE_THRESHOLD = 1.5f * SensorManager.GRAVITY_EARTH;

	private final SensorManager sensorManager;
	private final MotionListener listener;
	private boolean heading = false;
	private boolean tilt = false;
	private boolean shake = false;
	/**
	 * True while the last accelerometer magnitude was over the threshold, so a shake is reported
	 * once per upward crossing and not once per event.
	 */
	private boolean shaking = false;
	/**
	 * -1 matches no heading, so the next computed heading is always reported.
	 */
	private int lastHeading = -1;
	private float[] gravity;
	private float[] geomagnetic;

	public MotionMonitor(Context context, MotionListener listener) {
		this.sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		this.listener = listener;
	}

	public void startHeading() {
		heading = true;
		update();
	}

	public void startTilt() {
		tilt = true;
		update();
	}

	public void startShake() {
		shake = true;
		update();
	}

	public void stopHeading() {
		heading = false;
		update();
	}

	public void stopTilt() {
		tilt = false;
		update();
	}

	public void stopShake() {
		shake = false;
		update();
	}

	public void stopAll() {
		heading = tilt = shake = false;
		update();
	}

	@Override
	void update() {
		// Unregistering everything first means a repeated update never registers twice. It also
		// removes the magnetometer when heading stops.
		sensorManager.unregisterListener(this);
		if (paused)
			return;
		if (heading || tilt || shake)
			register(Sensor.TYPE_ACCELEROMETER);
		// When heading is off, lastHeading resets, so a restarted heading reports its first value
		// even if unchanged. A pause returns before this step, so it keeps lastHeading.
		if (heading)
			register(Sensor.TYPE_MAGNETIC_FIELD);
		else
			lastHeading = -1;
	}

	private void register(int type) {
		Sensor sensor = sensorManager.getDefaultSensor(type);
		// A device without the sensor simply gets no events of that type; for example, no
		// magnetometer means onHeadingChanged never fires.
		if (sensor != null)
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// The values are copied so the cached reading does not depend on the event object
			// after this call returns.
			geomagnetic = event.values.clone();
		} else {
			gravity = event.values.clone();
			// The listener gets its own copy, so changes it makes do not touch the cached gravity.
			if (tilt)
				listener.onTiltChanged(gravity.clone());
			float x = gravity[0], y = gravity[1], z = gravity[2];
			// This is the vector's magnitude. For example, (0, 0, 9.81) gives 9.81, under the
			// 14.71 threshold, while (10, 0, 12) gives about 15.62 and counts as over.
			boolean over = Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD;
			if (shake && over && !shaking)
				listener.onShake();
			// shaking is updated even while shake is off. So starting shake in the middle of a
			// shake waits for the next upward crossing.
			shaking = over;
		}
		// Runs after an event from either sensor, once both readings have arrived; until then no
		// heading is reported.
		if (heading && gravity != null && geomagnetic != null) {
			float[] rotation = new float[9];
			float[] orientation = new float[3];
			// getRotationMatrix returns false for unusable readings such as free fall, and then
			// this event sends no heading.
			if (SensorManager.getRotationMatrix(rotation, null, gravity,
					geomagnetic)) {
				SensorManager.getOrientation(rotation, orientation);
				// orientation[0] is the azimuth in radians, from -π to π. Adding 360 before % 360
				// moves negatives into 0 to 359; for example, -90.4° rounds to -90 and becomes
				// 270.
				int degrees = ((int) Math.round(Math.toDegrees(orientation[0])) + 360) % 360;
				if (degrees != lastHeading) {
					lastHeading = degrees;
					listener.onHeadingChanged(degrees);
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
