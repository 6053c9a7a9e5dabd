package com.ralrovia.infinitepanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/**
 * Capture while turning, then the panorama screen, with photos of one scene that the camera
 * stand-in delivers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class CaptureTest {

	private static final int PHOTO_WIDTH = 1280;
	/**
	 * MergePhotoTask decodes these photos to 1280 / 4 = 320 pixels wide, which is MERGED_WIDTH.
	 */
	private static final int PHOTO_HEIGHT = 960;
	/**
	 * MergePhotoTask decodes photos at a quarter of their width.
	 */
	private static final int MERGED_WIDTH = PHOTO_WIDTH / 4;
	/**
	 * TURN is the part of the scene's view angle between two captures, and photo i is rendered
	 * turned by i times it.
	 */
	private static final double TURN = Scene.VIEW_ANGLE * InfinitePanorama.CAPTURE_PERCENTAGE / 100;

	@Test
	public void turningTakesAPhotoEachCapturePercentageAndTheFifthShowsThePanorama() throws Exception {
		Phone phone = capture();
		assertEquals(4, CameraView.photoNumber);
		// Ending the capture must start the panorama screen and set the button back to its start
		// icon.
		assertEquals(ShowPanorama.class.getName(), shadowOf(phone.app).getNextStartedActivity().getComponent().getClassName());
		Button button = (Button) phone.app.findViewById(R.id.startstop_button);
		assertEquals(R.drawable.start, shadowOf(button.getBackground()).getCreatedFromResId());
		Panorama panorama = Panorama.getInstance();
		// The expected width is one photo plus three further shifts of CAPTURE_PERCENTAGE of a
		// photo width each, within 6 pixels.
		assertEquals(MERGED_WIDTH * (1 + 3 * InfinitePanorama.CAPTURE_PERCENTAGE / 100), panorama.getEndWidth(), 6);
	}

	@Test
	public void panoramaScreenShowsTheCroppedPanoramaAndSaves() throws Exception {
		capture();
		ShowPanorama screen = show();
		ImageView image = (ImageView) screen.findViewById(R.id.imageView);
		int width = ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
		Panorama panorama = Panorama.getInstance();
		assertEquals(panorama.getEndWidth() - panorama.getStartWidth(), width);
		// The crop must still be wider than two merged photos, 640 pixels.
		assertTrue(width > 2 * MERGED_WIDTH);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.delete_button).getVisibility());

		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		ShadowContentResolver media = shadowOf(screen.getContentResolver());
		// Anything written to this content URI lands in saved, so the bytes can be checked after
		// the save.
		media.registerOutputStream(Uri.parse("content://media/external/images/media/1"), saved);
		screen.findViewById(R.id.save_button).performClick();
		assertEquals(screen.getString(R.string.save_panorama), ShadowToast.getTextOfLatestToast());
		List<ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
		assertEquals(1, inserts.size());
		// The display name must be a fixed prefix, then eight digits, an underscore and six
		// digits.
		assertTrue(inserts.get(0).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME).matches("StoneRiver_\\d{8}_\\d{6}"));
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the saved panorama must be written as
		// JPEG.
		assertEquals((byte) 0xFF, saved.toByteArray()[0]);
		assertEquals((byte) 0xD8, saved.toByteArray()[1]);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteClosesThePanoramaScreenWithoutSaving() throws Exception {
		capture();
		ShowPanorama screen = show();
		screen.findViewById(R.id.delete_button).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(screen.getContentResolver()).getInsertStatements().isEmpty());
	}

	/**
	 * Starts capture with the phone level, turns it by half a degree at a time until the fifth
	 * photo ends the capture, and waits for the merges.
	 */
	private static Phone capture() throws InterruptedException {
		for (int i = 0; i < 5; ++i) {
			StandInCamera.queuePhoto(Scene.jpeg(i * TURN, PHOTO_WIDTH, PHOTO_HEIGHT));
		}
		Phone phone = new Phone(true);
		phone.openCamera();
		phone.hold(true, 0);
		phone.app.findViewById(R.id.startstop_button).performClick();
		// Each step moves the azimuth half a degree. The 120-degree cap ends the loop even if
		// capture never stops.
		for (double azimuth = 0.5; phone.app.getCaptureFlag() && azimuth < 120; azimuth += 0.5) {
			phone.hold(true, azimuth);
			// Half-degree steps are exact in binary, so this comparison is hit. At 10 degrees of a
			// 51-degree view the expected percentage is 100 * 10 / 51, about 19.6, within 0.5.
			if (azimuth == 10) {
				// The camera icon follows the turn.
				assertEquals(100 * 10 / 51.0, phone.app.getPercentage(), 0.5);
			}
		}
		// Waits at most 600 * 100 ms, which is 60 seconds, for the merge queue to empty and
		// merging to stop. The assertions that follow catch a timeout.
		for (int wait = 0; wait < 600 && (!MergePhotosExecute.isQueueEmpty() || InfinitePanorama.isMerging); ++wait) {
			Thread.sleep(100);
		}
		return phone;
	}

	/**
	 * Opens the panorama screen and waits until it shows its buttons.
	 */
	private static ShowPanorama show() throws InterruptedException {
		ShowPanorama screen = Robolectric.buildActivity(ShowPanorama.class, new Intent()).setup().get();
		View save = screen.findViewById(R.id.save_button);
		// Idling the main looper on each pass runs the updates the screen posted, so the save
		// button can become visible. The poll gives up after 60 seconds.
		for (int wait = 0; wait < 600 && save.getVisibility() != View.VISIBLE; ++wait) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
		return screen;
	}
}
