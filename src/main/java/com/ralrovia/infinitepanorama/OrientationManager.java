/*
 * Turns filtered accelerometer and magnetometer readings into an azimuth and a roll in degrees. On
 * every sensor event it stores, as a percentage in the activity, the rotation since the reference
 * azimuth, then redraws the camera view. When the phone is level and near the capture percentage,
 * it also moves the reference and takes a photo. The activity sets the reference when a sweep
 * starts, and the camera view reads roll and levelness for its overlay.
 */
package com.ralrovia.infinitepanorama;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

/*
 * orientation manager, use to control the sensors(accelerometer, magnetic), and get the phone rotation data by the x, y, z axe.
 * including: sensor event listener, data operation and calculation
 */

public class OrientationManager {

	private InfinitePanorama infinitePanorama;

	private SensorManager sensorManager;
	private Sensor accelerometerSensor;
	private Sensor magneticSensor;

	private boolean accelerometerRunning;
	private boolean magneticRunning;
	/**
	 * Null until isSupported first checks the sensors; the result is then cached.
	 */
	private Boolean sensorSupported;

	private float[] accelerometerValue;
	private float[] magneticValue;
	private float[] orientationValue;

	private float updateAzimuth;
	private float updateRoll;
	/**
	 * Azimuth at the sweep start or the last capture; percentages are measured from it.
	 */
	private float oldAzimuth;

	private static final float SENSOR_FILTER_FACTOR = 0.9f;
	/**
	 * Roll must stay below this many degrees either way to count as level.
	 */
	private static final float HORIZONTAL_RANGE = 10.f;

	public OrientationManager(InfinitePanorama mActivity) {

		accelerometerValue = new float[3];
		magneticValue = new float[3];
		orientationValue = new float[3];

		infinitePanorama = mActivity;
		sensorSupported = null;
		accelerometerRunning = false;
		magneticRunning = false;
	}

	/**
	 * Also the only place that obtains the sensor manager, which startListening uses.
	 */
	public boolean isSupported() {
		// determine the sensor is supported on the phone or not
		if (sensorSupported == null) {
			sensorManager = (SensorManager) infinitePanorama
					.getSystemService(Context.SENSOR_SERVICE);
			List<Sensor> accelmeterSensors = sensorManager
					.getSensorList(Sensor.TYPE_ACCELEROMETER);
			List<Sensor> magmeterSensors = sensorManager
					.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if (accelmeterSensors.size() > 0 && magmeterSensors.size() > 0) {
				sensorSupported = true;
			} else {
				sensorSupported = false;
			}
		}
		return sensorSupported;
	}

	public boolean isListening() {
		return accelerometerRunning && magneticRunning;
	}

	/**
	 * Registers the first sensor of each type at game rate. Each running flag holds its
	 * registration result, so isListening is true only when both registrations succeeded.
	 */
	public void startListening() {

		List<Sensor> accelerometerlist = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (accelerometerlist.size() > 0) {
			accelerometerSensor = accelerometerlist.get(0);
			accelerometerRunning = sensorManager.registerListener(
					sensorEventListener, accelerometerSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}

		List<Sensor> magneticlist = sensorManager
				.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
		if (magneticlist.size() > 0) {
			magneticSensor = magneticlist.get(0);
			magneticRunning = sensorManager.registerListener(
					sensorEventListener, magneticSensor,
					SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * Unregisters the listener from all its sensors.
	 */
	public void stopListening() {
		accelerometerRunning = false;
		magneticRunning = false;

		if (sensorManager != null && sensorEventListener != null) {
			sensorManager.unregisterListener(sensorEventListener);
		}
	}

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		float[] matrixR = new float[9];
		float[] matrixRot = new float[9];
		float[] matrixI = new float[9];
		float[] orientationMatrix = new float[3];

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {

			// An event updates only its own sensor's array, but orientation is recomputed from
			// both stored arrays every time.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

				accelerometerValue[0] = lowPassFilter(accelerometerValue[0],
						event.values[0]);
				accelerometerValue[1] = lowPassFilter(accelerometerValue[1],
						event.values[1]);
				accelerometerValue[2] = lowPassFilter(accelerometerValue[2],
						event.values[2]);
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {

				magneticValue[0] = lowPassFilter(magneticValue[0],
						event.values[0]);
				magneticValue[1] = lowPassFilter(magneticValue[1],
						event.values[1]);
				magneticValue[2] = lowPassFilter(magneticValue[2],
						event.values[2]);
			}

			SensorManager.getRotationMatrix(matrixR, matrixI,
					accelerometerValue, magneticValue);

			SensorManager.remapCoordinateSystem(matrixR,
					SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Z, matrixRot);

			SensorManager.getOrientation(matrixR, orientationMatrix);

			// convert radian values to degree value
			orientationValue[0] = (float) Math.toDegrees(orientationMatrix[0]);
			orientationValue[1] = (float) Math.toDegrees(orientationMatrix[1]);
			orientationValue[2] = (float) Math.toDegrees(orientationMatrix[2]);

			updateOrientationValue();
		}

		// Weights the new reading by 0.9 and the previous value by 0.1: previous 0 and new 10 give
		// 9.
		private float lowPassFilter(float cumulate, float update) {
			// use to decay flutter

			return SENSOR_FILTER_FACTOR * update + (1 - SENSOR_FILTER_FACTOR)
					* cumulate;
		}

		// Roll is 0 when the third orientation angle is -90 degrees: -95 gives 5, still level, and
		// -102 gives 12, not level. Negative azimuths are raised by 360, so -30 becomes 330.
		private void updateOrientationValue() {

			// the azimuth value means rotate angle along the z axe
			updateAzimuth = orientationValue[0];
			// the roll value means rotate angle along the y axe
			updateRoll = -90 - orientationValue[2];

			// keep azimuth value in the range 0 to 360
			if (updateAzimuth < 0.f) {
				updateAzimuth += 360.f;
			}

			// Updating the percentage and redrawing on every event keeps the icon shift and
			// crosshair following the phone.
			float p = capturePercentage(oldAzimuth, updateAzimuth);
			infinitePanorama.setPercentage(p);
			infinitePanorama.getCameraView().invalidate();

			if (isHorizontal()) {
				// At the default 51 degree angle, 44 to 46 percent is about 22.4 to 23.5 degrees
				// of turn. Moving the reference to the current azimuth drops the next percentage
				// to near 0, so each step gives one capture.
				if (Math.abs(p - InfinitePanorama.CAPTURE_PERCENTAGE) <= 1.f) {
					oldAzimuth = updateAzimuth;
					infinitePanorama.getCameraView().capturePhoto();
				}
			}
		}

		// Returns 0 while not capturing. Otherwise it wraps the turn from azi0 to azi1 across
		// 0/360 into about -180 to 180 degrees and gives it as a percent of the view angle. From
		// 350 to 10 the turn is 10 + 360 - 350 = 20, about 39.2 percent at 51 degrees; from 10 to
		// 350 it is -20, a negative percent.
		private float capturePercentage(float azi0, float azi1) {

			if (!infinitePanorama.getCaptureFlag()) {
				return 0;
			}
			if (azi0 <= 180.f) {
				if (azi1 < azi0) {
					return (azi1 - azi0)
							/ infinitePanorama.getCameraView()
									.getHorizontalViewAngle() * 100.f;
				} else {
					if (azi1 > azi0 + 180.f) {
						return (azi1 - 360.f - azi0)
								/ infinitePanorama.getCameraView()
										.getHorizontalViewAngle() * 100.f;
					} else {
						return (azi1 - azi0)
								/ infinitePanorama.getCameraView()
										.getHorizontalViewAngle() * 100.f;
					}
				}
			} else {
				if (azi1 > azi0) {
					return (azi1 - azi0)
							/ infinitePanorama.getCameraView()
									.getHorizontalViewAngle() * 100.f;
				} else {
					if (azi1 < azi0 - 180.f) {
						return (azi1 + 360.f - azi0)
								/ infinitePanorama.getCameraView()
										.getHorizontalViewAngle() * 100.f;
					} else {
						return (azi1 - azi0)
								/ infinitePanorama.getCameraView()
										.getHorizontalViewAngle() * 100.f;
					}
				}
			}
		}
	};

	public void setOldAzimuth(float azi) {
		oldAzimuth = azi;
	}

	public float getUpdateAzimuth() {
		return updateAzimuth;
	}

	public float getUpdateRoll() {
		return updateRoll;
	}

	public boolean isHorizontal() {
		return Math.abs(updateRoll) < HORIZONTAL_RANGE;
	}
}
