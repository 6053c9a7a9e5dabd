package jnilib;

/**
 * A point in pixel coordinates: x is the column, y the row.
 */
public class PointF {

	public float x;
	public float y;

	public PointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
