/*
 * Stitches a series of camera bitmaps, one per Merge call, into a single panorama held in a shared
 * canvas whose rows are PANORAMA_WIDTH pixels wide. Every call first warps the bitmap with a
 * cylindrical projection. The first call only stores that result. The second call matches Harris
 * corners in the overlapping strips, estimates a homography with RANSAC and merges the pair into
 * the canvas. Each later call chains its homography onto the running one and projects the new
 * image into the canvas. Progress, crop bounds and the latest canvas are kept in fields that a
 * polling task reads, and reset clears them.
 */
package com.ralrovia.infinitepanorama;

import android.graphics.Bitmap;

import jnilib.MatrixH;
import jnilib.PointF;
import jnilib.RawImage;
import jnilib.jnimodule;

public class Panorama {
	
	private static class SingletonClassInstance{
		private static final Panorama instance = new Panorama();
	}
	
	private static final int PANORAMA_WIDTH = 2000;
	
	private static final double progressCylindrical = 0.1;
	private static final double progressHarris = 0.3;
	private static final double progressMatch = 0.7;
	private static final double progressRansac = 0.8;
	private static final double progressProject = 1.0;
	
	private Panorama(){
		reset();
	}
	
	public static Panorama getInstance(){
		return SingletonClassInstance.instance;
	}
	
	private int[] m_pixels;
	private int m_width=PANORAMA_WIDTH;
	private int m_height;
	private int m_tempX1;		//the start point of the area where to find harris corners of the previous image
	private int m_tempX2;   //the end point of the area where to find harris corners of the previous image
	/**
	 * Call counter: 0 before the first image and 1 before the second; it is then set to -1, which
	 * sends every later call to the chained-projection branch.
	 */
	private int m_index;
	private double m_MergingProgress;
	private int m_startHeight;
	private int m_endHeight;
	private RawImage m_tempMergedImage;
	private RawImage m_firstImg;  //to record the first image
	/**
	 * Corners and projected pixels of the previous input image, which let each image from the
	 * fourth on be matched against the one before it.
	 */
	private PointF[] m_prePts;
	private RawImage m_preImg;
	private MatrixH m_homoRef2preImg;
	
	public void reset(){
		m_pixels = null;
		m_firstImg = null;
		m_tempMergedImage = null;
		m_prePts = null;
		m_tempX1 = -1;
		m_tempX2 = -1;
		m_height = -1;
		m_index = 0;
		m_MergingProgress = 0;
		m_startHeight = -1;
		m_endHeight = -1;
		m_homoRef2preImg = new MatrixH();
	}
	
	// return progress value for merging in current task [0, 1]
	public double getMergingProgress(){
		return m_MergingProgress;
	}
	
	public RawImage getTempMergedImage(){
		return m_tempMergedImage;
	}
	
	//mergeImg and return mergeResult
	public RawImage Merge(double percent1, double  percent2, Bitmap bitmap2){
		// Returns null for the first image and the canvas wrapped in a RawImage afterwards;
		// percent1 and percent2 are read only on the second call.
		int width2, height2;
		int[] pixels2;
		width2 = bitmap2.getWidth();
		height2 = bitmap2.getHeight();
		pixels2 = new int[width2*height2];
		bitmap2.getPixels(pixels2, 0, width2, 0, 0, width2, height2);
		// cylindrical projection
		RawImage rawImg = jnimodule.cylindricalProjection(pixels2, width2, height2);
		pixels2 = rawImg.m_pixels;
		width2 = rawImg.m_width;
		height2 = rawImg.m_height;
		
		m_MergingProgress = progressCylindrical;
		
		RawImage rtImg = null;
		
		if(m_index==0){
			m_firstImg = rawImg;
			m_index++;
		}
		else if(m_index==1){
			m_index = -1;
			
			PointF[] pts1;
			PointF[] pts2;
			RawImage mergeImg;
			PointF[] correlationPoints1;
			PointF[] correlationPoints2;
			MatrixH homo;
			// find harris corner
			pts1 = jnimodule.findHarrisCorners(m_firstImg.m_pixels, m_firstImg.m_width, m_firstImg.m_height, (int) (m_firstImg.m_width*(1.0-percent1)), 0, m_firstImg.m_width, m_firstImg.m_height);
			pts2 = jnimodule.findHarrisCorners(pixels2, width2, height2, 0, 0, (int) (width2*percent2), height2);
			
			m_MergingProgress = progressHarris;
			
			// Two parallel arrays: index i of the first is a point in the earlier image and index
			// i of the second is its match in the new one.
			PointF[][] match_result = jnimodule.match(m_firstImg.m_pixels, m_firstImg.m_width, m_firstImg.m_height, pts1, pixels2, width2, height2, pts2);
			correlationPoints1 = match_result[0];	//points of img1
			correlationPoints2 = match_result[1]; //corresponding points of img2
			
			m_MergingProgress = progressMatch;
			
			homo = jnimodule.ransac(correlationPoints1, correlationPoints2);
			
			m_MergingProgress = progressRansac;
			
			//put 1st merged image int m_pixels
			mergeImg = jnimodule.merge(m_firstImg.m_pixels, m_firstImg.m_width, m_firstImg.m_height, pixels2, width2, height2, homo, new MatrixH());
			m_height = mergeImg.m_height;
			// The merged image fills the left part of each canvas row at stride m_width and the
			// rest stays zero, so the merged width must not exceed m_width.
			m_pixels = new int[m_width*m_height];
			for(int y = 0; y<mergeImg.m_height; ++y){
				int offset1 = y*m_width;
				int offset2 = y*mergeImg.m_width;
				for(int x=0; x<mergeImg.m_width; ++x){
					m_pixels[offset1+x] = mergeImg.m_pixels[offset2+x];
				}
			}
			
			m_startHeight = getStartHeight(mergeImg.m_width-1);
			m_endHeight = getEndHeight(mergeImg.m_width-1);
			
			// The x range the second image is taken to cover, e.g. merged width 1400 and width2
			// 800 give 600..1400; the third image's canvas corners are searched there.
			m_tempX2 = mergeImg.m_width;
			m_tempX1 = mergeImg.m_width - width2;
			
			rtImg = new RawImage(m_pixels, m_width, m_height);
			
			m_MergingProgress = progressProject;
			
			m_tempMergedImage = rtImg;
		}
		else{
			PointF[] pts1;
			PointF[] pts2;
			PointF[] correlationPoints1;
			PointF[] correlationPoints2;
			MatrixH homo;
			// m_prePts is null only on the third image, which is matched against the canvas strip
			// m_tempX1..m_tempX2; after that each image is matched against the stored previous
			// image and its corners.
			if(m_prePts==null){
				pts1 = jnimodule.findHarrisCorners(m_pixels, m_width, m_height, m_tempX1, 0, m_tempX2, m_height);
				pts2 = jnimodule.findHarrisCorners(pixels2, width2, height2, 0, 0, width2, height2);
				
				m_prePts = pts2;
				
				m_MergingProgress = progressHarris;
				
				PointF[][] match_result = jnimodule.match(m_pixels, m_width, m_height, pts1, pixels2, width2, height2, pts2);
				correlationPoints1 = match_result[0];	//points of img1
				correlationPoints2 = match_result[1]; //corresponding points of img2
				
				m_MergingProgress = progressMatch;
				
				m_preImg = rawImg;
			}
			else{
				pts1 = m_prePts;
				pts2 = jnimodule.findHarrisCorners(pixels2, width2, height2, 0, 0, width2, height2);
				
				m_prePts = pts2;
				
				m_MergingProgress = progressHarris;
				
				PointF[][] match_result = jnimodule.match(m_preImg.m_pixels, m_preImg.m_width, m_preImg.m_height, pts1, pixels2, width2, height2, pts2);
				correlationPoints1 = match_result[0];	//points of img1
				correlationPoints2 = match_result[1]; //corresponding points of img2
				
				m_MergingProgress = progressMatch;
				
				m_preImg = rawImg;
			}
			
			homo = jnimodule.ransac(correlationPoints1, correlationPoints2);
			
			m_MergingProgress = progressRansac;
			
			// Chains this pair's homography onto all earlier ones so the transform relates the new
			// image to the canvas rather than only to the previous image; its inverse drives both
			// projection and corner mapping.
			m_homoRef2preImg = m_homoRef2preImg.Multiply(homo);
			
			MatrixH backHomo = m_homoRef2preImg.Inverse();
			
			// project
			m_pixels = jnimodule.project(m_pixels, m_width, m_height, pixels2, width2, height2, backHomo, -1);
			
			PointF[] pointfs = new PointF[4];
			pointfs[0] = new PointF(0,0);
			pointfs[1] = new PointF(width2, 0);
			pointfs[2] = new PointF(0, height2);
			pointfs[3] = new PointF(width2, height2);
			pointfs = backHomo.TransformPoints(pointfs);
			// Right edge of the new content: the larger mapped x of the top-right and bottom-right
			// corners, clamped, e.g. 1862.7 and 1850.4 give 1863, while 2100 gives 2000.
			m_tempX2 = Math.round(Math.max(pointfs[1].x, pointfs[3].x));
			m_tempX2 = Math.min(m_tempX2, m_width);
			
			rtImg = new RawImage(m_pixels, m_width, m_height);
			
			m_MergingProgress = progressProject;
			
			m_tempMergedImage = rtImg;
		}
		
		return rtImg;
	}
	
	/**
	 * Walks left along the middle row from tempOffset to the first non-zero pixel, then scans that
	 * column downward for the first non-zero row, returning -1 if there is none; getEndHeight
	 * picks the column the same way but scans upward.
	 */
	private int getStartHeight(int tempOffset) {
		int middleHeight = m_height/2;
		int temp = middleHeight*m_width;
		int offset = tempOffset;
		for(int i=tempOffset;i>=0;i--){
			if(m_pixels[temp+i]!=0){
				offset = i;
				break;
			}
		}
		for(int i=0; i<m_height; i++){
			if(m_pixels[i*m_width+offset]!=0){
				return i;
			}
		}
		return -1;
	}
	
	private int getEndHeight(int tempOffset) {
		int middleHeight = m_height/2;
		int temp = middleHeight*m_width;
		int offset = tempOffset;
		for(int i=tempOffset;i>=0;i--){
			if(m_pixels[temp+i]!=0){
				offset = i;
				break;
			}
		}
		for(int i=m_height-1; i>=0; i--){
			if(m_pixels[i*m_width+offset]!=0){
				return i;
			}
		}
		return -1;
	}
	
	public int getStartHeight(){
		return m_startHeight;
	}
	
	public int getEndHeight(){
		return m_endHeight;
	}
	
	public int getStartWidth(){
		// Left crop edge: the first column whose pixels on both the start and end rows are
		// non-zero, or -1 if no column has both.
		int offset1 = m_startHeight*m_width;
		int offset2 = m_endHeight*m_width;
		for(int x=0; x<m_width; ++x){
			if(m_pixels[offset1+x]!=0 && m_pixels[offset2+x]!=0){
				return x;
			}
		}
		return -1;
	}
	
	public int getEndWidth(){
		return m_tempX2;
	}
}
