/*
 * Receives the outcome of an image load, as a Bitmap or an ImageFormat, plus size progress and an
 * isActive check.
 */
package com.weltaria.easypano.net;

import android.graphics.Bitmap;

import com.weltaria.easypano.gl.ImageFormat;

public interface IImageLoadCallback {
	
	void imageLoaded(Bitmap bitmap, String key, final String localPath);

	void setTotalSize(int config_image_size);

	void setLoadedSize(int size);

	boolean isActive();

	void imageForamtLoaded(ImageFormat imf, String key, final String localPath);
}
