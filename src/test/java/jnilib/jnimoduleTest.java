/*
 * Tests three jnimodule features. MatrixH composes and inverts, ransac recovers a known homography
 * although a third of the matches are random, and cylindricalProjection keeps the image size.
 */
package jnilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Random;

import org.junit.Test;

public class jnimoduleTest {

	private static final MatrixH SHIFT = new MatrixH(new double[] { 1, 0, 100, 0, 1, -5, 0, 0, 1 });
	/**
	 * The last row's nonzero entries make this map projective, not just affine.
	 */
	private static final MatrixH PERSPECTIVE = new MatrixH(new double[] { 1.1, 0.02, 3, -0.01, 0.95, 7, 1e-4, -2e-4, 1 });

	@Test
	public void multiplyAppliesItselfFirstAndInverseUndoes() {
		PointF[] point = { new PointF(10, 20) };
		// Checks that SHIFT.Multiply(PERSPECTIVE) maps a point as SHIFT followed by PERSPECTIVE
		// would.
		PointF composed = SHIFT.Multiply(PERSPECTIVE).TransformPoints(point)[0];
		PointF stepwise = PERSPECTIVE.TransformPoints(SHIFT.TransformPoints(point))[0];
		assertEquals(stepwise.x, composed.x, 1e-3);
		assertEquals(stepwise.y, composed.y, 1e-3);
		PointF back = PERSPECTIVE.Inverse().TransformPoints(PERSPECTIVE.TransformPoints(point))[0];
		assertEquals(10, back.x, 1e-3);
		assertEquals(20, back.y, 1e-3);
	}

	@Test
	public void ransacRecoversHomographyDespiteOutliers() {
		// A fixed seed gives the same points and outliers on every run.
		Random random = new Random(1);
		PointF[] pts1 = new PointF[60];
		for (int i = 0; i < pts1.length; ++i) {
			pts1[i] = new PointF(random.nextFloat() * 300, random.nextFloat() * 200);
		}
		PointF[] pts2 = PERSPECTIVE.TransformPoints(pts1);
		// Replaces 20 of the 60 matched points with random ones as outliers.
		for (int i = 0; i < 20; ++i) {
			pts2[i] = new PointF(random.nextFloat() * 300, random.nextFloat() * 200);
		}
		// The matrices are compared through where they send two corners, because a homography is
		// fixed only up to scale.
		PointF[] corners = { new PointF(0, 0), new PointF(300, 200) };
		PointF[] expected = PERSPECTIVE.TransformPoints(corners);
		PointF[] found = jnimodule.ransac(pts1, pts2).TransformPoints(corners);
		for (int i = 0; i < corners.length; ++i) {
			assertEquals(expected[i].x, found[i].x, 0.01);
			assertEquals(expected[i].y, found[i].y, 0.01);
		}
	}

	@Test
	public void cylindricalProjectionKeepsCentreColumnAndEmptiesCorners() {
		int width = 64, height = 48;
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; ++i) {
			// Each pixel stores its row in the green byte and its column in the low byte.
			pixels[i] = 0xFF000000 | (i / width) << 8 | (i % width);
		}
		RawImage projected = jnimodule.cylindricalProjection(pixels, width, height);
		assertEquals(width, projected.m_width);
		assertEquals(height, projected.m_height);
		// y takes only 0 and 47, the top and bottom rows.
		for (int y = 0; y < height; y += height - 1) {
			assertEquals(0, projected.m_pixels[y * width]);
			assertEquals(0, projected.m_pixels[y * width + width - 1]);
		}
		for (int y = 2; y < height - 2; ++y) {
			assertNotEquals(0, projected.m_pixels[y * width + width / 2]);
			// The centre column maps to itself, so its low byte still reads 32.
			assertEquals(width / 2, projected.m_pixels[y * width + width / 2] & 0xFF);
		}
	}
}
