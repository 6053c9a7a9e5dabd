package jnilib;

/**
 * A point in an image, in pixels from its top left corner: pixel (i, j) covers x from i to i + 1
 * and y from j to j + 1.
 */
public class PointF {

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
