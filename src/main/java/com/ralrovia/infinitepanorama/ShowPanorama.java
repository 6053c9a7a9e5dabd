/*
 * Shows the display layout and starts a task that waits for merging to finish and then shows the
 * panorama.
 */
package com.ralrovia.infinitepanorama;

import android.app.Activity;
import android.os.Bundle;

public class ShowPanorama extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.display_photo);
		
		new WaitForMergingFinishedTask(this).execute(new String[0]);
	}

}
