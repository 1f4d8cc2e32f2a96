/*
 * Receives each picture CameraView captures, decoded to a Bitmap.
 */
package com.weltaria.easypano.view;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface ICameraListener {

	public void onPictureTaken(Bitmap b, Camera camera);
}
