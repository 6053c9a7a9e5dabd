/*
 * Runs photo merges one at a time, in submission order, on a single worker thread fed by a queue
 * of at most 20 waiting tasks. The count and empty checks report only waiting tasks, not the
 * running one.
 */
package com.ralrovia.infinitepanorama;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MergePhotosExecute {
	private static final int POOL_MAXSIZE = 20;
  private static BlockingQueue<Runnable> photoQueue = new ArrayBlockingQueue<Runnable>(POOL_MAXSIZE);
  private static ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, photoQueue);
  
  public static void mergePhotoExecute(byte[] data) {
  	pool.execute(new MergePhotoTask(data));
  }
  
  public static boolean isQueueEmpty(){
    return photoQueue.isEmpty();
  }
  
  public static int getQueueCount(){
  	return photoQueue.size();
  }
}
