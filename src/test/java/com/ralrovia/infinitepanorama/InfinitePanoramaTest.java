/*
 * Checks the capture screen in Robolectric, with native graphics so that drawn views give real
 * pixels. The tests cover several behaviours: sensor listeners follow resume and pause, and the
 * level prompt gives way to camera icons, horizon and crosshair. The start button works only when
 * the phone is level, the end button opens the panorama screen, and the back key asks before
 * ending the process. Each test builds a new Phone and poses it with hold, which also runs the
 * main looper so the app sees the readings before the assertions.
 */
package com.ralrovia.infinitepanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class InfinitePanoramaTest {

	/**
	 * These are opaque ARGB colours expected at fixed probe points of the drawn preview.
	 */
	private static final int KEEP_HORIZONTAL = 0xFFFF6D00;
	private static final int CAMERA_LEFT = 0xFFFFD600;
	private static final int CAMERA_RIGHT = 0xFF00B8D4;
	private static final int CROSSHAIR = 0xFFFF1744;
	private static final int HORIZON = 0xFFFFFFFF;

	@Test
	public void launchShowsCameraAndButtonAndListensWhileResumed() {
		Phone phone = new Phone(true);
		assertNotNull(phone.app.getCameraView());
		assertNotNull(phone.app.findViewById(R.id.startstop_button));
		SensorManager sensors = (SensorManager) phone.app.getSystemService(SensorManager.class);
		// The first registered listener must be registered for both the accelerometer and the
		// magnetic sensor, the two sensors that Phone adds.
		SensorEventListener listener = shadowOf(sensors).getListeners().get(0);
		assertTrue(shadowOf(sensors).hasListener(listener, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)));
		assertTrue(shadowOf(sensors).hasListener(listener, sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)));
		assertTrue(phone.app.getOrientationManager().isListening());

		phone.openCamera();
		assertTrue(phone.app.getCameraView().getStartPreview());

		// Pausing must unregister every listener and stop the orientation manager.
		phone.controller.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertFalse(phone.app.getOrientationManager().isListening());
	}

	@Test
	public void launchWithoutSensorsDoesNotListen() {
		// Without the two sensors, the orientation manager must not report that it is listening.
		Phone phone = new Phone(false);
		assertFalse(phone.app.getOrientationManager().isListening());
	}

	@Test
	public void screenAsksToHoldLevelUntilLevelThenShowsCameraIconsHorizonAndCrosshair() {
		Phone phone = new Phone(true);
		CameraView view = phone.app.getCameraView();
		// Probe points are measured from the view's own top left corner, since screenOf crops to
		// the view. Row 18 is where the camera icons must appear, 100 pixels either side of
		// centre.
		int x = view.getWidth() / 2;
		int y = view.getHeight() / 2;

		// Lying flat, the centre pixel must show the keep-horizontal prompt, and the left camera
		// icon must be absent.
		phone.hold(false, 0);
		assertFalse(phone.app.getOrientationManager().isHorizontal());
		Bitmap screen = screenOf(view);
		assertEquals(KEEP_HORIZONTAL, screen.getPixel(x, y));
		assertNotEquals(CAMERA_LEFT, screen.getPixel(x - 100, 18));

		phone.hold(true, 0);
		assertTrue(phone.app.getOrientationManager().isHorizontal());
		screen = screenOf(view);
		assertEquals(CROSSHAIR, screen.getPixel(x, y));
		// 150 pixels left of centre lies on the horizon line, clear of the crosshair.
		assertEquals(HORIZON, screen.getPixel(x - 150, y));
		assertEquals(CAMERA_LEFT, screen.getPixel(x - 100, 18));
		assertEquals(CAMERA_RIGHT, screen.getPixel(x + 100, 18));
	}

	@Test
	public void startButtonStartsCaptureOnlyWhenLevel() {
		Phone phone = new Phone(true);
		phone.openCamera();
		Button button = (Button) phone.app.findViewById(R.id.startstop_button);
		Panorama panorama = Panorama.getInstance();
		// Two merges leave a temporary merged image, so the test can see whether a click discards
		// it.
		panorama.reset();
		panorama.Merge(1.0, 1.0, Scene.bitmap(0, 160, 120, 1));
		panorama.Merge(1.0, 1.0, Scene.bitmap(0.3, 160, 120, 1));
		// One photo is queued so that the level start has one to capture.
		StandInCamera.queuePhoto(Scene.jpeg(0, 640, 480));

		// Tilted at azimuth 30, the click must change nothing: capture stays off, the start icon
		// stays, and the merged image is kept.
		phone.hold(false, 30);
		button.performClick();
		assertFalse(phone.app.getCaptureFlag());
		assertEquals(R.drawable.start, shadowOf(button.getBackground()).getCreatedFromResId());
		assertNotNull(panorama.getTempMergedImage());

		phone.hold(true, 30);
		button.performClick();
		assertTrue(phone.app.getCaptureFlag());
		assertEquals(R.drawable.end, shadowOf(button.getBackground()).getCreatedFromResId());
		assertNull(panorama.getTempMergedImage());
		// Right after starting, the preview is expected to be off. The next level reading must
		// yield photo 1 and start the preview again.
		assertFalse(phone.app.getCameraView().getStartPreview());
		phone.hold(true, 30);
		assertEquals(1, CameraView.photoNumber);
		assertTrue(phone.app.getCameraView().getStartPreview());
	}

	@Test
	public void endButtonStopsCaptureAndShowsPanorama() {
		Phone phone = new Phone(true);
		phone.openCamera();
		Button button = (Button) phone.app.findViewById(R.id.startstop_button);
		phone.hold(true, 0);
		// The first click starts capture and the second ends it, which must start ShowPanorama.
		button.performClick();
		button.performClick();
		assertFalse(phone.app.getCaptureFlag());
		assertEquals(R.drawable.start, shadowOf(button.getBackground()).getCreatedFromResId());
		assertEquals(ShowPanorama.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backKeyAsksBeforeEndingTheApp() {
		Phone phone = new Phone(true);
		pressBack(phone.app);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Declining must keep both the process and the activity alive. Idling runs whatever the
		// click posted.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(phone.app.isFinishing());

		pressBack(phone.app);
		// Confirming must kill the process.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private static void pressBack(InfinitePanorama app) {
		// Sends a full press, down then up, as a real key would arrive.
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The window as the screen shows it, from the view's top left corner.
	 */
	private static Bitmap screenOf(View view) {
		// Drawing the root view gives the screen as the window composes it. Cropping at the view's
		// window location makes pixel coordinates relative to the view.
		View window = view.getRootView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return Bitmap.createBitmap(bitmap, location[0], location[1], view.getWidth(), view.getHeight());
	}
}
