package jnilib;

/**
 * An image as ARGB pixels, row by row, as Bitmap.getPixels gives them. A pixel of 0 is empty: no
 * part of any photo lies there.
 */
public class RawImage {

	public int[] m_pixels;
	public int m_width;
	public int m_height;

	public RawImage(int[] pixels, int width, int height) {
		m_pixels = pixels;
		m_width = width;
		m_height = height;
	}
}
