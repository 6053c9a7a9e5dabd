package jnilib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The stitching steps that Panorama runs on each photo: cylindrical projection, Harris corners,
 * matching by normalised cross-correlation, a RANSAC homography, and drawing a photo into the
 * panorama. Pixels are ARGB ints and 0 is an empty pixel, which is never part of a photo.
 */
public class jnimodule {

	/**
	 * The horizontal view angle that CameraView assumes, in radians.
	 */
	private static final double HORIZONTAL_VIEW_ANGLE = Math.toRadians(51.0);
	/**
	 * Corners are compared through the (2 * PATCH_RADIUS + 1) squared pixels around them.
	 */
	private static final int PATCH_RADIUS = 8;
	private static final int HARRIS_WINDOW_RADIUS = 2;
	private static final double HARRIS_K = 0.04;
	/**
	 * A corner's response must reach this fraction of the strongest one in the area.
	 */
	private static final double HARRIS_THRESHOLD = 0.01;
	private static final int SUPPRESSION_RADIUS = 3;
	private static final int MAX_CORNERS = 500;
	private static final double MIN_CORRELATION = 0.8;
	private static final int RANSAC_ITERATIONS = 500;
	private static final double INLIER_DISTANCE = 2.0;

	/**
	 * Warps the photo onto a cylinder around the camera whose radius spreads the view angle evenly
	 * over the width, so that turning the camera shifts the picture sideways: a turn by a part of
	 * the view angle moves it by that part of the width. The result has the photo's size; what
	 * falls outside the photo, at the corners, is empty.
	 */
	public static RawImage cylindricalProjection(int[] pixels, int width, int height) {
		double focal = width / 2.0 / Math.tan(HORIZONTAL_VIEW_ANGLE / 2);
		double radius = width / HORIZONTAL_VIEW_ANGLE;
		int[] projected = new int[width * height];
		for (int x = 0; x < width; ++x) {
			double theta = (x + 0.5 - width / 2.0) / radius;
			for (int y = 0; y < height; ++y) {
				projected[y * width + x] = sample(pixels, width, height, width / 2.0 + focal * Math.tan(theta),
						height / 2.0 + (y + 0.5 - height / 2.0) * focal / radius / Math.cos(theta));
			}
		}
		return new RawImage(projected, width, height);
	}

	/**
	 * Harris corners inside columns x1..x2 and rows y1..y2 (ends excluded), strongest first, each
	 * a local maximum with a whole patch of non-empty pixels around it.
	 */
	public static PointF[] findHarrisCorners(int[] pixels, int width, int height, int x1, int y1, int x2, int y2) {
		x1 = Math.max(x1, 0);
		y1 = Math.max(y1, 0);
		int w = Math.min(x2, width) - x1;
		int h = Math.min(y2, height) - y1;
		int margin = PATCH_RADIUS + 1;
		if (w <= 2 * margin || h <= 2 * margin) {
			return new PointF[0];
		}
		double[] xx = new double[w * h];
		double[] yy = new double[w * h];
		double[] xy = new double[w * h];
		double[] empty = new double[w * h];
		for (int y = 0; y < h; ++y) {
			for (int x = 0; x < w; ++x) {
				int p = (y1 + y) * width + x1 + x;
				empty[y * w + x] = pixels[p] == 0 ? 1 : 0;
				if (x > 0 && y > 0 && x < w - 1 && y < h - 1) {
					double gx = gray(pixels[p + 1]) - gray(pixels[p - 1]);
					double gy = gray(pixels[p + width]) - gray(pixels[p - width]);
					xx[y * w + x] = gx * gx;
					yy[y * w + x] = gy * gy;
					xy[y * w + x] = gx * gy;
				}
			}
		}
		xx = integral(xx, w, h);
		yy = integral(yy, w, h);
		xy = integral(xy, w, h);
		empty = integral(empty, w, h);
		double[] response = new double[w * h];
		double strongest = 0;
		for (int y = margin; y < h - margin; ++y) {
			for (int x = margin; x < w - margin; ++x) {
				if (boxSum(empty, w, x, y, margin) == 0) {
					double a = boxSum(xx, w, x, y, HARRIS_WINDOW_RADIUS);
					double b = boxSum(yy, w, x, y, HARRIS_WINDOW_RADIUS);
					double c = boxSum(xy, w, x, y, HARRIS_WINDOW_RADIUS);
					response[y * w + x] = a * b - c * c - HARRIS_K * (a + b) * (a + b);
					strongest = Math.max(strongest, response[y * w + x]);
				}
			}
		}
		List<Integer> corners = new ArrayList<Integer>();
		for (int y = margin; y < h - margin; ++y) {
			for (int x = margin; x < w - margin; ++x) {
				if (response[y * w + x] > HARRIS_THRESHOLD * strongest && isLocalMaximum(response, w, h, x, y)) {
					corners.add(y * w + x);
				}
			}
		}
		corners.sort((p, q) -> Double.compare(response[q], response[p]));
		PointF[] points = new PointF[Math.min(corners.size(), MAX_CORNERS)];
		for (int i = 0; i < points.length; ++i) {
			int p = corners.get(i);
			points[i] = new PointF((float) (x1 + p % w + 0.5 + peakOffset(response[p - 1], response[p], response[p + 1])),
					(float) (y1 + p / w + 0.5 + peakOffset(response[p - w], response[p], response[p + w])));
		}
		return points;
	}

	/**
	 * Pairs each corner of image 1 with the corner of image 2 whose patch correlates best with
	 * it, where that choice is mutual and the correlation reaches MIN_CORRELATION. Returns the
	 * paired points of image 1, then their counterparts in image 2.
	 */
	public static PointF[][] match(int[] pixels1, int width1, int height1, PointF[] pts1, int[] pixels2, int width2,
			int height2, PointF[] pts2) {
		double[][] patches1 = patches(pixels1, width1, pts1);
		double[][] patches2 = patches(pixels2, width2, pts2);
		int[] best1 = new int[pts1.length];
		int[] best2 = new int[pts2.length];
		double[] score1 = new double[pts1.length];
		double[] score2 = new double[pts2.length];
		Arrays.fill(score1, -2);
		Arrays.fill(score2, -2);
		for (int i = 0; i < pts1.length; ++i) {
			for (int j = 0; j < pts2.length; ++j) {
				double correlation = 0;
				for (int k = 0; k < patches1[i].length; ++k) {
					correlation += patches1[i][k] * patches2[j][k];
				}
				if (correlation > score1[i]) {
					score1[i] = correlation;
					best1[i] = j;
				}
				if (correlation > score2[j]) {
					score2[j] = correlation;
					best2[j] = i;
				}
			}
		}
		List<PointF> matched1 = new ArrayList<PointF>();
		List<PointF> matched2 = new ArrayList<PointF>();
		for (int i = 0; i < pts1.length; ++i) {
			if (score1[i] >= MIN_CORRELATION && best2[best1[i]] == i) {
				matched1.add(pts1[i]);
				matched2.add(pts2[best1[i]]);
			}
		}
		return new PointF[][] { matched1.toArray(new PointF[0]), matched2.toArray(new PointF[0]) };
	}

	/**
	 * The homography that maps pts1 onto pts2, fitted to the largest set of pairs that one fit of
	 * four pairs agrees with; the identity when there are fewer than four pairs.
	 */
	public static MatrixH ransac(PointF[] pts1, PointF[] pts2) {
		Random random = new Random(0);
		List<Integer> best = new ArrayList<Integer>();
		for (int iteration = 0; iteration < RANSAC_ITERATIONS && pts1.length >= 4; ++iteration) {
			List<Integer> sample = new ArrayList<Integer>();
			while (sample.size() < 4) {
				int index = random.nextInt(pts1.length);
				if (!sample.contains(index)) {
					sample.add(index);
				}
			}
			MatrixH homo = fit(pts1, pts2, sample);
			if (homo == null) {
				continue;
			}
			List<Integer> inliers = new ArrayList<Integer>();
			for (int i = 0; i < pts1.length; ++i) {
				double[] p = homo.transform(pts1[i].x, pts1[i].y);
				if (Math.hypot(p[0] - pts2[i].x, p[1] - pts2[i].y) < INLIER_DISTANCE) {
					inliers.add(i);
				}
			}
			if (inliers.size() > best.size()) {
				best = inliers;
			}
		}
		MatrixH homo = best.size() >= 4 ? fit(pts1, pts2, best) : null;
		return homo == null ? new MatrixH() : homo;
	}

	/**
	 * A new image as tall as image 1 and wide enough for both: image 1 placed by ref, and image 2
	 * drawn over it where homo, which maps image 1 to image 2, places it.
	 */
	public static RawImage merge(int[] pixels1, int width1, int height1, int[] pixels2, int width2, int height2,
			MatrixH homo, MatrixH ref) {
		MatrixH place2 = homo.Inverse();
		int width = 0;
		for (PointF corner : ref.TransformPoints(corners(width1, height1))) {
			width = Math.max(width, (int) Math.ceil(corner.x));
		}
		for (PointF corner : place2.TransformPoints(corners(width2, height2))) {
			width = Math.max(width, (int) Math.ceil(corner.x));
		}
		int[] merged = new int[width * height1];
		draw(merged, width, width, height1, pixels1, width1, height1, ref);
		draw(merged, width, width, height1, pixels2, width2, height2, place2);
		return new RawImage(merged, width, height1);
	}

	/**
	 * A copy of the canvas with image 2 drawn where back, which maps image 2 to the canvas, places
	 * it, in the columns before maxX; -1 allows every column.
	 */
	public static int[] project(int[] canvas, int width, int height, int[] pixels2, int width2, int height2,
			MatrixH back, int maxX) {
		int[] projected = canvas.clone();
		draw(projected, width, maxX < 0 ? width : Math.min(maxX, width), height, pixels2, width2, height2, back);
		return projected;
	}

	/**
	 * Draws src into dst's columns before maxX where place maps it; where src is empty, dst stays.
	 */
	private static void draw(int[] dst, int stride, int maxX, int height, int[] src, int width, int srcHeight,
			MatrixH place) {
		MatrixH toSrc = place.Inverse();
		double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -Double.MAX_VALUE, bottom = -Double.MAX_VALUE;
		for (PointF corner : place.TransformPoints(corners(width, srcHeight))) {
			left = Math.min(left, corner.x);
			right = Math.max(right, corner.x);
			top = Math.min(top, corner.y);
			bottom = Math.max(bottom, corner.y);
		}
		for (int y = Math.max(0, (int) Math.floor(top)); y < Math.min(height, Math.ceil(bottom)); ++y) {
			for (int x = Math.max(0, (int) Math.floor(left)); x < Math.min(maxX, Math.ceil(right)); ++x) {
				double[] p = toSrc.transform(x + 0.5, y + 0.5);
				int pixel = sample(src, width, srcHeight, p[0], p[1]);
				if (pixel != 0) {
					dst[y * stride + x] = pixel;
				}
			}
		}
	}

	/**
	 * The image at (x, y), where pixel (i, j) covers x from i to i + 1 and y from j to j + 1,
	 * blended from the pixels whose centres are around it; empty outside the image and where any
	 * of those pixels is empty.
	 */
	private static int sample(int[] pixels, int width, int height, double x, double y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return 0;
		}
		int left = (int) Math.floor(x - 0.5);
		int top = (int) Math.floor(y - 0.5);
		double fx = x - 0.5 - left;
		double fy = y - 0.5 - top;
		int right = Math.min(left + 1, width - 1);
		int bottom = Math.min(top + 1, height - 1);
		left = Math.max(left, 0);
		top = Math.max(top, 0);
		int[] around = { pixels[top * width + left], pixels[top * width + right], pixels[bottom * width + left],
				pixels[bottom * width + right] };
		double[] weights = { (1 - fx) * (1 - fy), fx * (1 - fy), (1 - fx) * fy, fx * fy };
		int blended = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			double channel = 0;
			for (int i = 0; i < 4; ++i) {
				if (around[i] == 0) {
					return 0;
				}
				channel += weights[i] * ((around[i] >>> shift) & 0xff);
			}
			blended |= (int) Math.round(channel) << shift;
		}
		return blended;
	}

	private static PointF[] corners(int width, int height) {
		return new PointF[] { new PointF(0, 0), new PointF(width, 0), new PointF(0, height), new PointF(width, height) };
	}

	/**
	 * Least-squares homography from the given pairs, in coordinates moved to their centroid and
	 * scaled to a mean distance of sqrt(2) so that the equations stay well conditioned; null when
	 * the pairs do not fix one.
	 */
	private static MatrixH fit(PointF[] pts1, PointF[] pts2, List<Integer> pairs) {
		MatrixH normalise1 = normalisation(pts1, pairs);
		MatrixH normalise2 = normalisation(pts2, pairs);
		double[][] normal = new double[8][9];
		for (int i : pairs) {
			double[] p = normalise1.transform(pts1[i].x, pts1[i].y);
			double[] q = normalise2.transform(pts2[i].x, pts2[i].y);
			double[][] rows = { { p[0], p[1], 1, 0, 0, 0, -q[0] * p[0], -q[0] * p[1], q[0] },
					{ 0, 0, 0, p[0], p[1], 1, -q[1] * p[0], -q[1] * p[1], q[1] } };
			for (double[] row : rows) {
				for (int r = 0; r < 8; ++r) {
					for (int c = 0; c < 9; ++c) {
						normal[r][c] += row[r] * row[c];
					}
				}
			}
		}
		double[] h = solve(normal);
		if (h == null) {
			return null;
		}
		MatrixH homo = new MatrixH(new double[] { h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1 });
		return normalise1.Multiply(homo).Multiply(normalise2.Inverse());
	}

	private static MatrixH normalisation(PointF[] points, List<Integer> pairs) {
		double cx = 0, cy = 0, distance = 0;
		for (int i : pairs) {
			cx += points[i].x / pairs.size();
			cy += points[i].y / pairs.size();
		}
		for (int i : pairs) {
			distance += Math.hypot(points[i].x - cx, points[i].y - cy) / pairs.size();
		}
		double scale = distance > 0 ? Math.sqrt(2) / distance : 1;
		return new MatrixH(new double[] { scale, 0, -scale * cx, 0, scale, -scale * cy, 0, 0, 1 });
	}

	/**
	 * Solves the n x (n + 1) augmented system by Gaussian elimination with partial pivoting; null
	 * when it is singular.
	 */
	private static double[] solve(double[][] system) {
		int n = system.length;
		for (int c = 0; c < n; ++c) {
			int pivot = c;
			for (int r = c + 1; r < n; ++r) {
				if (Math.abs(system[r][c]) > Math.abs(system[pivot][c])) {
					pivot = r;
				}
			}
			if (Math.abs(system[pivot][c]) < 1e-9) {
				return null;
			}
			double[] swap = system[c];
			system[c] = system[pivot];
			system[pivot] = swap;
			for (int r = 0; r < n; ++r) {
				if (r == c) {
					continue;
				}
				double factor = system[r][c] / system[c][c];
				for (int k = c; k <= n; ++k) {
					system[r][k] -= factor * system[c][k];
				}
			}
		}
		double[] solution = new double[n];
		for (int r = 0; r < n; ++r) {
			solution[r] = system[r][n] / system[r][r];
		}
		return solution;
	}

	/**
	 * Normalised patches around the points: zero mean and unit length, so that their dot product
	 * is the correlation.
	 */
	private static double[][] patches(int[] pixels, int width, PointF[] points) {
		int side = 2 * PATCH_RADIUS + 1;
		double[][] patches = new double[points.length][side * side];
		for (int i = 0; i < points.length; ++i) {
			double[] patch = patches[i];
			double mean = 0, length = 0;
			for (int k = 0; k < patch.length; ++k) {
				int x = (int) points[i].x + k % side - PATCH_RADIUS;
				int y = (int) points[i].y + k / side - PATCH_RADIUS;
				patch[k] = gray(pixels[y * width + x]);
				mean += patch[k] / patch.length;
			}
			for (int k = 0; k < patch.length; ++k) {
				patch[k] -= mean;
				length += patch[k] * patch[k];
			}
			for (int k = 0; length > 0 && k < patch.length; ++k) {
				patch[k] /= Math.sqrt(length);
			}
		}
		return patches;
	}

	private static double gray(int pixel) {
		return (((pixel >> 16) & 0xff) * 299 + ((pixel >> 8) & 0xff) * 587 + (pixel & 0xff) * 114) / 1000.0;
	}

	/**
	 * Summed-area table with one extra row and column of zeros in front.
	 */
	private static double[] integral(double[] values, int width, int height) {
		double[] sums = new double[(width + 1) * (height + 1)];
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				sums[(y + 1) * (width + 1) + x + 1] = values[y * width + x] + sums[y * (width + 1) + x + 1]
						+ sums[(y + 1) * (width + 1) + x] - sums[y * (width + 1) + x];
			}
		}
		return sums;
	}

	private static double boxSum(double[] sums, int width, int x, int y, int radius) {
		int stride = width + 1;
		int x0 = x - radius, y0 = y - radius, x1 = x + radius + 1, y1 = y + radius + 1;
		return sums[y1 * stride + x1] - sums[y0 * stride + x1] - sums[y1 * stride + x0] + sums[y0 * stride + x0];
	}

	/**
	 * Where the parabola through three neighbouring responses peaks, relative to the middle one.
	 */
	private static double peakOffset(double before, double at, double after) {
		double curvature = before - 2 * at + after;
		return curvature < 0 ? Math.max(-0.5, Math.min(0.5, (before - after) / (2 * curvature))) : 0;
	}

	private static boolean isLocalMaximum(double[] response, int width, int height, int x, int y) {
		for (int v = Math.max(0, y - SUPPRESSION_RADIUS); v <= Math.min(height - 1, y + SUPPRESSION_RADIUS); ++v) {
			for (int u = Math.max(0, x - SUPPRESSION_RADIUS); u <= Math.min(width - 1, x + SUPPRESSION_RADIUS); ++u) {
				if (response[v * width + u] > response[y * width + x]) {
					return false;
				}
			}
		}
		return true;
	}
}
