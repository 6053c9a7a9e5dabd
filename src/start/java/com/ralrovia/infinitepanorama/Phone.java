package com.ralrovia.infinitepanorama;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

/**
 * A phone in the Robolectric host running InfinitePanorama: Robolectric's sensors, the camera
 * stand-in behind CameraView's surface, and the readings of a phone held in landscape.
 */
public class Phone {

	private static final float GRAVITY = 9.81f;
	private static final float MAGNETIC_FIELD = 40.f;
	/**
	 * Readings sent for each pose, so that OrientationManager's low-pass filter settles on it.
	 */
	private static final int READINGS_PER_POSE = 3;

	public final ActivityController<InfinitePanorama> controller;
	public final InfinitePanorama app;
	private final ShadowSensorManager sensors;
	private Sensor accelerometer;
	private Sensor magnetic;

	/**
	 * Adds the accelerometer and magnetic sensors when asked, then launches the app to the
	 * resumed, visible state.
	 */
	public Phone(boolean withSensors) {
		Context context = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
		if (withSensors) {
			accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
			magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
			sensors.addSensor(accelerometer);
			sensors.addSensor(magnetic);
		}
		controller = Robolectric.buildActivity(InfinitePanorama.class).setup();
		app = controller.get();
	}

	/**
	 * Creates and sizes CameraView's surface: the camera opens and the preview starts.
	 */
	public void openCamera() {
		CameraView view = app.getCameraView();
		FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
	}

	/**
	 * Holds the phone in landscape, level or lying flat, facing the azimuth in degrees, then runs
	 * what the readings posted to the main thread.
	 */
	public void hold(boolean level, double azimuth) {
		double radians = Math.toRadians(azimuth);
		float[] gravity = level ? new float[] { GRAVITY, 0, 0 } : new float[] { 0, 0, GRAVITY };
		float[] field = { 0, (float) (MAGNETIC_FIELD * Math.cos(radians)), (float) (MAGNETIC_FIELD * Math.sin(radians)) };
		for (int i = 0; i < READINGS_PER_POSE; ++i) {
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(gravity).build());
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic).setValues(field).build());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
