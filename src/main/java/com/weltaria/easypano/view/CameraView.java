/*
 * Opens the default camera when its surface is created, previews into it, and on a click or
 * takePiciure takes a picture that it decodes to a Bitmap for the ICameraListener. The progressing
 * flag stops overlapping captures: it is set when a capture starts and cleared when surfaceChanged
 * starts the preview or one second after a picture arrives. Destroying the surface releases the
 * camera through stop.
 */
package com.weltaria.easypano.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback{
	
	private Context CON;
	private ICameraListener cameraListener;
	private SurfaceHolder holder;
	private Camera camera;
	private boolean progressing = false;
	public CameraView(Context context) {
		super(context);
		CON = context;
		holder = getHolder();
		holder.addCallback(this);
		// Camera preview needed push buffers on older Android versions; newer versions ignore this
		// setting.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException exception) {
            // With camera null, clicks, takePiciure, surfaceChanged and stop all do nothing.
            camera.release();
            camera = null;
        }
        
        setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!progressing && camera != null){
					progressing = true;
					// pictureCallback serves as both the raw and the JPEG callback, and calls
					// whose data is null are ignored.
					camera.takePicture(null, pictureCallback, pictureCallback);
				}
				
			}
		});
		
	}
	
	public void takePiciure(){
		if(!progressing && camera != null){
			progressing = true;
			camera.takePicture(null, pictureCallback, pictureCallback);
		}
	}
	
	public void stop(){
		if(camera == null)
			return;
		camera.stopPreview();
		camera.release();
		camera = null;
	}
	
	public void setCameraListener(ICameraListener cameraListener){
		this.cameraListener = cameraListener;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

		if(camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();        
		
		parameters.setPreviewSize(width , height);
		
        
        camera.startPreview();
        progressing = false;
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}
	
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			progressing = true;
			if(data != null){
				// Taking a picture stops the preview; it runs again before the picture is handed on.
				camera.startPreview();
				try{
					Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
					// A missing listener or a failed decode throws here and is only printed, and
					// the one-second reset below still runs.
					cameraListener.onPictureTaken(b, camera);
					
				} catch(Exception e){
					e.printStackTrace();
				}
				// Another picture is allowed one second later, without holding the callback thread.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						progressing = false;
					}
				}, 1000);
			} 				
		}
	};
}
