/*
 * Polls the shared Panorama and the merge queue once a second in the background, driving a
 * progress bar and showing the partial canvas while merges run, then the cropped final panorama.
 * When polling ends it reveals save and delete buttons, and both close the activity.
 */
package com.ralrovia.infinitepanorama;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import jnilib.RawImage;

public class WaitForMergingFinishedTask extends AsyncTask<String, Bitmap, Bitmap> {

	private static final int PROGRESS_MAX = 100;
	private static final int SLEEP_PER_TIME = 1000;	// 1 second

	private ImageView imageView = null;	
	private ProgressBar pBar = null;
	private Button saveButton = null;
	private Button deleteButton = null;
	private Bitmap finalImage = null;
	
	private Panorama panorama = Panorama.getInstance();
	
	public WaitForMergingFinishedTask(final ShowPanorama context){
		imageView = (ImageView) context.findViewById(R.id.imageView);
		pBar = (ProgressBar) context.findViewById(R.id.progressBar);
		saveButton = (Button) context.findViewById(R.id.save_button);
		deleteButton = (Button) context.findViewById(R.id.delete_button);
		
		// Both buttons finish the activity, but only save first writes the image to the media
		// store.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(context, R.string.save_panorama, Toast.LENGTH_SHORT).show();
				savePanorama();
				context.finish();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.finish();
			}
		});
	}
	
	@Override
	protected void onPreExecute(){
		pBar.setMax(PROGRESS_MAX);
		pBar.setVisibility(ProgressBar.VISIBLE);
		pBar.setProgress(1);
	}
	
	@Override
	protected void onProgressUpdate(Bitmap... bitmap){
		imageView.setImageBitmap(bitmap[0]);
	}
	
	/*
	 * During this background process, send publishProgress
	 * */
	@Override
	protected Bitmap doInBackground(String... params) {
		int preTaskCount;
		int curTaskCount;
		int totalTaskCount;
		int tempProgress;
		double eachTaskProgress;
		
		// Counts the queued merges plus the one running; eachTaskProgress uses integer division,
		// e.g. 3 tasks give 100/3=33 per task.
		totalTaskCount = MergePhotosExecute.getQueueCount()+1;
		preTaskCount = totalTaskCount-1;
		eachTaskProgress = PROGRESS_MAX/totalTaskCount;
		
		if(panorama.getTempMergedImage()!=null){
			publishProgress(createBitmapWithRawImage());
		}
		
		// Polling ends only once the queue is empty and no merge is in progress.
		while(!MergePhotosExecute.isQueueEmpty()
				||InfinitePanorama.isMerging){
			try {
				Thread.sleep(SLEEP_PER_TIME);
				
				// get queue count
				curTaskCount = MergePhotosExecute.getQueueCount();
				// Finished tasks plus the current task's fraction, scaled: 3 in total, 1 still
				// queued and progress 0.7 give (3-1-1+0.7)*33=56.1, shown as 56.
				tempProgress = (int)Math.round((totalTaskCount-curTaskCount-1+panorama.getMergingProgress())*eachTaskProgress);
				pBar.setProgress(tempProgress);
				
				// preTaskCount keeps its starting value, so once any queued task has been taken,
				// every tick publishes the current canvas.
				if(preTaskCount != curTaskCount){
					publishProgress(createBitmapWithRawImage());
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return createBitmapWithRawImage();
	}

	/*
	 * Once Background process is completed display image on the ImageView
	 * */
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		finalImage = bitmap;
		imageView.setImageBitmap(bitmap);
		pBar.setVisibility(ProgressBar.INVISIBLE);
		saveButton.setVisibility(Button.VISIBLE);
		deleteButton.setVisibility(Button.VISIBLE);
	}
	
	private void savePanorama() {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		final String filename = "StoneRiver_" + dateFormat.format(new Date());
		MediaStore.Images.Media.insertImage(InfinitePanorama.contentResolver, 
				finalImage, filename, "Create by InfinitePanorama");
		finalImage = null;
	}
	
	private Bitmap createBitmapWithRawImage() {
		// Crops the canvas to its content: the offset skips startHeight rows of stride m_width,
		// and the height includes endHeight, e.g. rows 10..589 give 580.
		int startWidth = panorama.getStartWidth();
		int endWidth = panorama.getEndWidth();
		int startHeight = panorama.getStartHeight();
		int endHeight = panorama.getEndHeight();
		int finalHeight = endHeight - startHeight + 1;
		int finalWidth = endWidth - startWidth;
		RawImage rawImage = panorama.getTempMergedImage();
		return Bitmap.createBitmap(rawImage.m_pixels, startHeight*rawImage.m_width+startWidth, rawImage.m_width,
				finalWidth, finalHeight, Bitmap.Config.RGB_565);
	}
	
}
