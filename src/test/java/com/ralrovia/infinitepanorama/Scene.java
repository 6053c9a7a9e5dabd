package com.ralrovia.infinitepanorama;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * A scene of randomly coloured blocks on a cylinder around the camera, and photos of it taken with
 * the 51 degree horizontal view angle that CameraView assumes, the camera turned by the given yaw.
 */
class Scene {

	static final double VIEW_ANGLE = Math.toRadians(51);
	static final double BLOCK_ANGLE = Math.toRadians(1.5);
	static final double BLOCK_HEIGHT = 0.025;

	/**
	 * The colour at an angle around the cylinder and a height on it, the radius being 1.
	 */
	static int colour(double angle, double height) {
		long z = (long) Math.floor(angle / BLOCK_ANGLE) * 0x9E3779B97F4A7C15L + (long) Math.floor(height / BLOCK_HEIGHT);
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		return (int) (z ^ (z >>> 31)) | 0xFF000000;
	}

	/**
	 * A photo whose pixels each average samples x samples points of the scene, as a camera's
	 * sensor averages the light that falls on a pixel.
	 */
	static int[] photo(double yaw, int width, int height, int samples) {
		double focal = width / 2.0 / Math.tan(VIEW_ANGLE / 2);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; ++i) {
			int[] sum = new int[4];
			for (int s = 0; s < samples * samples; ++s) {
				double u = i % width + (s % samples + 0.5) / samples - width / 2.0;
				double v = i / width + (s / samples + 0.5) / samples - height / 2.0;
				int colour = colour(yaw + Math.atan2(u, focal), v / Math.hypot(u, focal));
				for (int c = 0; c < 4; ++c) {
					sum[c] += (colour >>> (8 * c)) & 0xff;
				}
			}
			for (int c = 0; c < 4; ++c) {
				pixels[i] |= sum[c] / (samples * samples) << (8 * c);
			}
		}
		return pixels;
	}

	static Bitmap bitmap(double yaw, int width, int height, int samples) {
		return Bitmap.createBitmap(photo(yaw, width, height, samples), width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * A JPEG photo; its pixels are single samples, as MergePhotoTask decodes it at a quarter of
	 * its size, which averages them.
	 */
	static byte[] jpeg(double yaw, int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap(yaw, width, height, 1).compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}
}
