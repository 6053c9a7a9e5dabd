/*
 * Merges four synthetic photos from Scene, each turned by TURN, through the shared Panorama
 * instance, then checks the result. It checks how much the width grows after each merge, where the
 * crop sits and, block by block, whether the merged canvas shows the scene's own colours.
 */
package com.ralrovia.infinitepanorama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import jnilib.RawImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	private static final double TURN = Scene.VIEW_ANGLE * InfinitePanorama.CAPTURE_PERCENTAGE / 100;

	@Test
	public void stitchesTurnedPhotosIntoOneCroppedPanorama() {
		Panorama panorama = Panorama.getInstance();
		// reset comes before the first Merge so that the expected width after turn i counts from a
		// single photo.
		panorama.reset();
		// The projection spreads the view angle over the width, so each turn adds 45% of it.
		double radius = WIDTH / Scene.VIEW_ANGLE;
		for (int i = 0; i < 4; ++i) {
			panorama.Merge(1.0, 1.0, Scene.bitmap(i * TURN, WIDTH, HEIGHT, 4));
			if (i > 0) {
				// For example, after the third photo (i = 2) the expected width is WIDTH + 2 ×
				// radius × TURN, with a 3 pixel tolerance.
				assertEquals(WIDTH + i * radius * TURN, panorama.getEndWidth(), 3);
			}
		}

		RawImage canvas = panorama.getTempMergedImage();
		int top = panorama.getStartHeight();
		int bottom = panorama.getEndHeight();
		int left = panorama.getStartWidth();
		int right = panorama.getEndWidth() - 1;
		assertTrue(0 <= top && top < HEIGHT / 10 && bottom > HEIGHT * 9 / 10 && bottom < canvas.m_height);
		assertTrue(0 <= left && left < WIDTH / 10 && right < canvas.m_width);
		// Scene colours all carry full alpha, so each corner of the crop must hold a non-zero
		// pixel.
		for (int y : new int[] { top, bottom }) {
			assertNotEquals(0, canvas.m_pixels[y * canvas.m_width + left]);
			assertNotEquals(0, canvas.m_pixels[y * canvas.m_width + right]);
		}

		// The middle of each block inside the crop shows the block's colour.
		int blocks = 0, agreeing = 0;
		// Angles step through block centres from the first photo's centre to its right edge after
		// three turns.
		for (double angle = Scene.BLOCK_ANGLE / 2; angle < 3 * TURN + Scene.VIEW_ANGLE / 2; angle += Scene.BLOCK_ANGLE) {
			// Heights run from -0.2875 by 0.025 to 0.2875, so they hit the centres of 24 rows of
			// blocks.
			for (double height = Scene.BLOCK_HEIGHT * -11.5; height < 0.3; height += Scene.BLOCK_HEIGHT) {
				int x = (int) (WIDTH / 2.0 + angle * radius);
				int y = (int) (HEIGHT / 2.0 + height * radius);
				if (x > left && x < right && y > top && y < bottom) {
					blocks++;
					if (close(Scene.colour(angle, height), canvas.m_pixels[y * canvas.m_width + x])) {
						agreeing++;
					}
				}
			}
		}
		// Up to 5% of blocks may differ, which allows for blocks that straddle seams or edges.
		assertTrue(blocks > 100 && agreeing > 0.95 * blocks);
	}

	/**
	 * Each of the four bytes, alpha included, may differ by at most 8.
	 */
	private static boolean close(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8) {
			if (Math.abs(((expected >>> shift) & 0xff) - ((actual >>> shift) & 0xff)) > 8) {
				return false;
			}
		}
		return true;
	}
}
