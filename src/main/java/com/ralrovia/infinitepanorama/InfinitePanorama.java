/*
 * Hosts the camera view and the start/stop button and holds the state shared during a sweep. The
 * orientation manager writes the rotation percentage here and reads the capture flag. The camera
 * view reads both to draw its icons and clears the flag when a sweep ends. Static fields expose
 * the content resolver and a merge-in-progress flag to other classes.
 */
package com.ralrovia.infinitepanorama;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

/*
 * the main activity, use to control the whole application, for example, the button control, panorama class control and so on
 * including: instance page main frame, start/stop button, some data instance
 */

public class InfinitePanorama extends Activity {

	private CameraView cameraView;
	private Button startStopButton;
	private OrientationManager orientationManager;
	private Panorama panorama = Panorama.getInstance();
	private boolean captureFlag = false;
	/**
	 * Percent of the horizontal view angle turned since the last capture; 0 while not capturing.
	 */
	private float rotatePercentage = 0.f;

	/**
	 * A photo is taken when the percentage is within 1 of this value.
	 */
	public static final float CAPTURE_PERCENTAGE = 45.f;
	/**
	 * At or above this percentage the camera icon shift stops growing.
	 */
	public static final float OUT_OF_PERCENTAGE = 55.f;
	public static ContentResolver contentResolver;
	public static boolean isMerging = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);

		cameraView = (CameraView) findViewById(R.id.camera_view);
		startStopButton = (Button) findViewById(R.id.startstop_button);

		setStartEndButtonListener();
		// Created after the views are found, since its sensor callback uses getCameraView.
		orientationManager = new OrientationManager(this);
		contentResolver = getContentResolver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check sensor is supported
		if (orientationManager.isSupported()) {
			// isSupported above is what fetches the sensor manager, so listening can start only
			// after it.
			if (!orientationManager.isListening()) {
				orientationManager.startListening();
			}
		}
	}

	@Override
	protected void onPause() {
		if (orientationManager.isListening()) {
			orientationManager.stopListening();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void setStartEndButtonListener() {
		startStopButton.setOnClickListener(new Button.OnClickListener() {

			// Both actions work only while the phone is level. Start resets the panorama, makes
			// the current azimuth the reference for the percentage, sets the flag and takes the
			// first photo. Stop clears the flag and opens the panorama screen.
			public void onClick(View v) {
				if (!captureFlag) {
					if (orientationManager.isHorizontal()) {
						startStopButton.setBackgroundResource(R.drawable.end);
						panorama.reset();
						orientationManager.setOldAzimuth(orientationManager
								.getUpdateAzimuth());
						captureFlag = true;
						cameraView.setPhotoNumber(0);
						cameraView.capturePhoto();
					}
				} else {
					if (orientationManager.isHorizontal()) {
						startStopButton.setBackgroundResource(R.drawable.start);
						captureFlag = false;
						showPanorama();
					}
				}
			}
		});
	}

	private void showPanorama() {
		Intent intent = new Intent(this, ShowPanorama.class);
		startActivity(intent);
	}

	public void setCaptureFlag(boolean captureFlag) {
		this.captureFlag = captureFlag;
	}

	public boolean getCaptureFlag() {
		return this.captureFlag;
	}

	public void setStartStopButton(int res) {
		this.startStopButton.setBackgroundResource(res);
	}

	public void setPercentage(float p) {
		this.rotatePercentage = p;
	}

	public float getPercentage() {
		return this.rotatePercentage;
	}

	public CameraView getCameraView() {
		return this.cameraView;
	}

	public OrientationManager getOrientationManager() {
		return this.orientationManager;
	}

	/**
	 * Back opens an exit dialog and consumes the key: the positive choice kills the process, and
	 * the negative one only closes the dialog. Other keys get the default handling.
	 */
	public boolean onKeyDown(int KeyCode, KeyEvent event) {// 攔截返回
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.exit_title)
					.setMessage(R.string.exit_tips)
					.setNegativeButton(R.string.exit_no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									return;
								}
							})
					.setPositiveButton(R.string.exit_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									android.os.Process
											.killProcess(android.os.Process
													.myPid());
								}
							}).show();
			return true;
		} else {
			return super.onKeyDown(KeyCode, event);
		}
	}
}
