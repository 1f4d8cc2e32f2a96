/*
 * Shows a loaded bitmap in an ImageView, falling back to a default drawable resource id kept in
 * the view's tag when the bitmap is null.
 */
package com.weltaria.easypano.net;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.weltaria.easypano.R;
import com.weltaria.easypano.gl.ImageFormat;

public class ImageLoadCallback implements IImageLoadCallback {
	private ImageView iv;
	public ImageLoadCallback(ImageView iv) {
		this.iv = iv;
	}
	
	@Override
	public void imageLoaded(final Bitmap bitmap, String key, String localPath) {
		if(bitmap != null) {
			iv.setImageBitmap(bitmap);
		}else{
			// The R.id.defaultImage tag must hold an Integer resource id; with no tag the view
			// keeps its current image.
			Integer defaultImage = (Integer) iv.getTag(R.id.defaultImage);
			if(defaultImage != null){
				iv.setImageResource(defaultImage);
			}
		}
	}

	/**
	 * Progress and ImageFormat results are ignored, and isActive returns true unconditionally.
	 */
	@Override
	public void setTotalSize(int config_image_size) {
		
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void setLoadedSize(int size) {
		
	}

	@Override
	public void imageForamtLoaded(ImageFormat imf, String key, String localPath) {
		
	}
}
