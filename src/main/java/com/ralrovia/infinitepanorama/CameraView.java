/*
 * Shows the live camera preview, draws guidance icons over it and takes the photos of a panorama
 * sweep. The hosting activity supplies the capture flag, the rotation percentage and the
 * orientation manager, and each redraw reads them to choose between a keep-level tip and the
 * camera icons, level line and roll-following crosshair. The surface callbacks open, start and
 * release the camera, and startPreview records whether a preview is running. capturePhoto requests
 * a picture, which stops the preview; the picture callback queues the image for merging and
 * restarts the preview, until the photo limit ends the sweep.
 */
package com.ralrovia.infinitepanorama;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * camera view part, use to control the camera object and some related instance
 * including: camera surfaceview, all kinds of user tips on the screen
 */
public class CameraView extends SurfaceView {

	private InfinitePanorama infinitePanorama;
	private SurfaceHolder previewHolder;
	private Camera camera;
	/**
	 * True only while the preview runs: it is cleared when a picture is requested and set again
	 * when the callback restarts the preview, which also blocks a second takePicture in between.
	 */
	private boolean startPreview;
	/**
	 * Degrees of scene covered horizontally. The orientation manager divides the turn by it to get
	 * a percentage, so it must stay nonzero; 51 is kept when the camera reports 0.
	 */
	private float horizontalViewAngle;

	private static final int CAMERA_ICON_GAP = 200;
	private static final int MAX_PHOTO_NUMBER = 4;
	/**
	 * Shared across instances; the start button resets it to 0 and each merged photo adds one.
	 */
	public static int photoNumber;

	private Drawable cameraAllIcon;
	private Drawable cameraLeftIcon;
	private Drawable cameraRightIcon;
	private Drawable crossHairIcon;
	private Drawable keepHorizontalIcon;
	private Drawable horizontalLineIcon;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		startPreview = false;
		horizontalViewAngle = 51.f;

		cameraAllIcon = context.getResources()
				.getDrawable(R.drawable.camera_all);
		cameraLeftIcon = context.getResources().getDrawable(
				R.drawable.camera_left);
		cameraRightIcon = context.getResources().getDrawable(
				R.drawable.camera_right);
		crossHairIcon = context.getResources().getDrawable(R.drawable.crosshair);
		keepHorizontalIcon = context.getResources().getDrawable(
				R.drawable.keep_horizontal);
		horizontalLineIcon = context.getResources().getDrawable(
				R.drawable.horizontalline);

		// The view must be inflated by that activity, or this cast fails.
		infinitePanorama = (InfinitePanorama) context;
		previewHolder = getHolder();
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewHolder.addCallback(surfaceHolderListener);
		// SurfaceView skips onDraw by default; without this the overlay icons would never be
		// drawn.
		setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		if (!infinitePanorama.getOrientationManager().isHorizontal()) {
			drawKeepHorizontalTips(canvas);
		} else {
			drawCameraIcon(canvas);
			drawHorizontalLine(canvas);
			drawRealCrosshair(canvas);
		}
		canvas.restore();
	}

	public void drawCameraIcon(Canvas canvas) {
		float percentage = infinitePanorama.getPercentage();
		// Between a picture request and the preview restart, a single combined icon is drawn where
		// the right icon sits.
		if ((infinitePanorama.getCaptureFlag() && !startPreview)) {
			cameraAllIcon.setBounds(getWidth() / 2
					- cameraLeftIcon.getIntrinsicWidth() / 2
					+ CAMERA_ICON_GAP / 2, 0, getWidth() / 2
					+ cameraLeftIcon.getIntrinsicWidth() / 2
					+ CAMERA_ICON_GAP / 2,
					cameraLeftIcon.getIntrinsicHeight());
			cameraAllIcon.draw(canvas);
		} else {
			int cameraIconShift;
			// A negative percentage, from turning the other way, leaves the left icon 200 pixels
			// left of the right one.
			if (percentage < 0) {
				cameraIconShift = 0;
			} else if (percentage < InfinitePanorama.OUT_OF_PERCENTAGE) {
				// a 45 percent rotation shifts the icon by 200 pixels
				cameraIconShift = (int) ((80.f / 18.f) * percentage);
			} else {
				// Cap equal to (80/18)*55 = 244.4 truncated, so the shift does not jump at 55
				// percent.
				cameraIconShift = 244;
			}

			cameraLeftIcon.setBounds(getWidth() / 2
					- cameraLeftIcon.getIntrinsicWidth() / 2
					- CAMERA_ICON_GAP / 2 + cameraIconShift, 0, getWidth() / 2
					+ cameraLeftIcon.getIntrinsicWidth() / 2
					- CAMERA_ICON_GAP / 2 + cameraIconShift,
					cameraLeftIcon.getIntrinsicHeight());
			cameraLeftIcon.draw(canvas);

			cameraRightIcon.setBounds(getWidth() / 2
					- cameraRightIcon.getIntrinsicWidth() / 2
					+ CAMERA_ICON_GAP / 2, 0, getWidth() / 2
					+ cameraRightIcon.getIntrinsicWidth() / 2
					+ CAMERA_ICON_GAP / 2,
					cameraLeftIcon.getIntrinsicHeight());
			cameraRightIcon.draw(canvas);
		}

	}

	private void drawKeepHorizontalTips(Canvas canvas) {
		keepHorizontalIcon.setBounds(getWidth() / 2
				- keepHorizontalIcon.getIntrinsicWidth() / 2, getHeight() / 2
				- keepHorizontalIcon.getIntrinsicHeight() / 2, 
				getWidth() / 2 + keepHorizontalIcon.getIntrinsicWidth() / 2,
				getHeight() / 2 + keepHorizontalIcon.getIntrinsicHeight() / 2);
		keepHorizontalIcon.draw(canvas);
	}

	private void drawHorizontalLine(Canvas canvas) {
		horizontalLineIcon.setBounds(getWidth() / 2
				- horizontalLineIcon.getIntrinsicWidth() / 2, getHeight() / 2
				- horizontalLineIcon.getIntrinsicHeight() / 2, getWidth() / 2
				+ horizontalLineIcon.getIntrinsicWidth() / 2, getHeight() / 2
				+ horizontalLineIcon.getIntrinsicHeight() / 2);
		horizontalLineIcon.draw(canvas);
	}

	/**
	 * Moves the crosshair by the roll scaled to the view height over 180 degrees: roll 9 with
	 * height 800 gives 40 pixels below centre.
	 */
	private void drawRealCrosshair(Canvas canvas) {
		// draw the crosshair in real time motion
		int offset = (int) (infinitePanorama.getOrientationManager()
				.getUpdateRoll() * getHeight() / 180.f);

		crossHairIcon.setBounds(getWidth() / 2
				- crossHairIcon.getIntrinsicWidth() / 2, getHeight() / 2
				+ offset - crossHairIcon.getIntrinsicHeight() / 2, getWidth()
				/ 2 + crossHairIcon.getIntrinsicWidth() / 2, getHeight() / 2
				+ offset + crossHairIcon.getIntrinsicHeight() / 2);
		crossHairIcon.draw(canvas);
	}

	public boolean getStartPreview() {
		return this.startPreview;
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	private void setHorizontalViewAngle(float angle) {
		this.horizontalViewAngle = angle;
	}

	public float getHorizontalViewAngle() {
		return this.horizontalViewAngle;
	}

	public void setPhotoNumber(int number) {
		photoNumber = number;
	}

	/**
	 * Does nothing unless the preview runs, so the repeated calls from sensor updates near the
	 * capture angle request one picture. invalidate redraws the icons for the capture state.
	 */
	public void capturePhoto() {
		if (startPreview) {
			invalidate();
			camera.takePicture(null, null, photoCallback);
			startPreview = false;
		}
	}

	/**
	 * Ends the sweep from the picture callback: it resets the button image and the capture flag,
	 * then opens the panorama screen.
	 */
	private void showPanorama() {
		infinitePanorama.setStartStopButton(R.drawable.start);
		infinitePanorama.setCaptureFlag(false);
		Intent intent = new Intent(infinitePanorama, ShowPanorama.class);
		infinitePanorama.startActivity(intent);
	}

	/**
	 * capture watcher, used to judge the camera status and state
	 * */

	SurfaceHolder.Callback surfaceHolderListener = new SurfaceHolder.Callback() {
		// Restarts the preview on the new surface. A failure from setPreviewDisplay is ignored,
		// and the preview is started anyway.
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (startPreview) {
				camera.stopPreview();
			}
			try {
				camera.setPreviewDisplay(previewHolder);
			} catch (Throwable t) {
			}
			camera.startPreview();
			startPreview = true;
		}

		public void surfaceCreated(SurfaceHolder holder) {
			// Opens the default camera; the view angle is read here so percentages use the lens's
			// reported width.
			camera = Camera.open();

			if (camera.getParameters().getHorizontalViewAngle() != 0.0f) {
				setHorizontalViewAngle(camera.getParameters()
						.getHorizontalViewAngle());
			}
		}

		// Releases the camera so it can be reopened when the surface returns.
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (startPreview) {
				camera.stopPreview();
			}
			camera.release();
			startPreview = false;
		}
	};

	Camera.PictureCallback photoCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// photoNumber is reset to 0 at start, so calls made while it is 0 to 3 merge a photo,
			// four merges in all. The next call, at 4, drops its image and shows the panorama
			// without restarting the preview.
			if (photoNumber < MAX_PHOTO_NUMBER) {
				photoNumber++;
				MergePhotosExecute.mergePhotoExecute(data);
				camera.startPreview();
				startPreview = true;
			} else {
				showPanorama();
			}
		}
	};

}
