/*
 * Runs in the background for an ImageView and logs the URL and directory from its parameters:
 * index 0 is the view, 1 the URL, 2 the CommonActivity and 4 the directory. It then posts the
 * view's defaultImage tag resource to the activity's handler or, without that tag, an alert. A
 * DataAccessException from doTask ends the task with null.
 */
package com.weltaria.easypano.net;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.weltaria.easypano.CommonActivity;
import com.weltaria.easypano.R;

public class ImageLoaderTask  extends AsyncTask<Object, Integer, Long> {

	@Override
    protected Long doInBackground(Object... params) {
		try {

			return doTask(params);
		} catch (DataAccessException dae) {
			// Only EXCEPTION_IO produces a message, reported as a connection problem.
			if (dae.getStatusCode() == DataAccessException.EXCEPTION_IO) {
				showMessage("Please check you net connect!",(CommonActivity)params[2]);
			}
			return null;
		}
	}

	/**
	 * No image is fetched here, and the result is always null.
	 */
	protected Long doTask(Object... params) {
		 
		final ImageView v=(ImageView)params[0]; 
		String url=(String)params[1];
		String dir=(String)params[4];
		Log.e("ImageLoaderTask", "begin "+url+" "+dir);
		Log.e("ImageLoaderTask", "end "+url+" "+dir);
		
		
		final Integer defaultBG = (Integer)v.getTag(R.id.defaultImage);
		if(defaultBG != null){
			// Like showMessage, the view is changed on the activity's thread.
			((CommonActivity)params[2]).getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					v.setImageResource(defaultBG);
				}
			});
		}else
			showMessage("Can not find the image.",(CommonActivity)params[2]);
		return null;
	}
	

	

	/**
	 * Posting keeps the alert on the activity handler's thread, since doInBackground runs off it.
	 */
	protected void showMessage(final String message,final CommonActivity ctx){
		
		ctx.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				ctx.alert(message);
				
			}
		});
	}
}
