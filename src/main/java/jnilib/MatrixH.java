/*
 * Holds a 3x3 matrix as nine doubles and uses it to map 2D points through homogeneous coordinates.
 * Multiply and Inverse build new matrices and leave this one unchanged. transform divides by the
 * third coordinate, and TransformPoints applies it to every PointF.
 */
package jnilib;

/**
 * A 3x3 homography acting on points (x, y, 1), stored row by row.
 */
public class MatrixH {

	final double[] m_data;

	/**
	 * The identity.
	 */
	public MatrixH() {
		this(new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 });
	}

	MatrixH(double[] data) {
		m_data = data;
	}

	/**
	 * The mapping that applies this one first, then next; as matrices, next times this.
	 */
	public MatrixH Multiply(MatrixH next) {
		double[] product = new double[9];
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				for (int k = 0; k < 3; ++k) {
					// Entry (i, j) sums row i of next times column j of this, so the product maps
					// a point through this first, then next.
					product[i * 3 + j] += next.m_data[i * 3 + k] * m_data[k * 3 + j];
				}
			}
		}
		return new MatrixH(product);
	}

	public MatrixH Inverse() {
		double[] a = m_data;
		double[] inverse = { a[4] * a[8] - a[5] * a[7], a[2] * a[7] - a[1] * a[8], a[1] * a[5] - a[2] * a[4],
				a[5] * a[6] - a[3] * a[8], a[0] * a[8] - a[2] * a[6], a[2] * a[3] - a[0] * a[5],
				a[3] * a[7] - a[4] * a[6], a[1] * a[6] - a[0] * a[7], a[0] * a[4] - a[1] * a[3] };
		// The first row times its cofactors gives the determinant, and dividing the adjugate by it
		// gives the inverse.
		double determinant = a[0] * inverse[0] + a[1] * inverse[3] + a[2] * inverse[6];
		for (int i = 0; i < 9; ++i) {
			inverse[i] /= determinant;
		}
		return new MatrixH(inverse);
	}

	public PointF[] TransformPoints(PointF[] points) {
		PointF[] transformed = new PointF[points.length];
		for (int i = 0; i < points.length; ++i) {
			double[] p = transform(points[i].x, points[i].y);
			transformed[i] = new PointF((float) p[0], (float) p[1]);
		}
		return transformed;
	}

	double[] transform(double x, double y) {
		double[] m = m_data;
		double w = m[6] * x + m[7] * y + m[8];
		return new double[] { (m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w };
	}
}
