/*
 * Decodes one captured JPEG at a quarter of its width and height, then merges it into the shared
 * panorama, raising the static merging flag while the merge runs.
 */
package com.ralrovia.infinitepanorama;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class MergePhotoTask extends Thread {

  private Panorama panorama = Panorama.getInstance();
  
  private static final int IN_SAMPLE_SIZE = 4;
  private static final double OVERLAP = 1.0;
  
  private Bitmap bitmap;
  
  public MergePhotoTask(byte[] data){
    final BitmapFactory.Options opt = new BitmapFactory.Options();
    opt.inSampleSize = IN_SAMPLE_SIZE;
    // Decoding happens in the constructor, on the submitting thread.
    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
  }
  
  public void run() {    
    InfinitePanorama.isMerging = true;
    panorama.Merge(OVERLAP, OVERLAP, bitmap);
    InfinitePanorama.isMerging = false;
  }
}
