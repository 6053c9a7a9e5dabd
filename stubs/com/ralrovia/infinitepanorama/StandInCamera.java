/*
 * Stand-in for the phone's camera, a device that the Robolectric host does not have. It is a
 * Robolectric shadow of android.hardware.Camera, enabled for every run in robolectric.properties,
 * and it builds on Robolectric's own ShadowCamera for opening, previewing and releasing. It adds what
 * CameraView needs from a camera: a horizontal view angle (0, unknown, so the app keeps its default),
 * and pictures that arrive as a real camera delivers them, after takePicture has stopped the
 * preview and later on the main thread. The photos are JPEG bytes that a run queues beforehand.
 */
package com.ralrovia.infinitepanorama;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {

	private static final Queue<byte[]> photos = new ArrayDeque<byte[]>();

	@RealObject
	private Camera camera;

	/**
	 * Queues the JPEG bytes of a photo that a later takePicture delivers.
	 */
	public static void queuePhoto(byte[] jpeg) {
		photos.add(jpeg);
	}

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters parameters = super.getParameters();
		if (parameters.get("horizontal-view-angle") == null) {
			parameters.set("horizontal-view-angle", "0");
		}
		return parameters;
	}

	/**
	 * Stops the preview and hands the next queued photo, if any, to the jpeg callback on the main
	 * looper.
	 */
	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		stopPreview();
		final byte[] photo = photos.poll();
		if (photo != null && jpeg != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					jpeg.onPictureTaken(photo, camera);
				}
			});
		}
	}
}
