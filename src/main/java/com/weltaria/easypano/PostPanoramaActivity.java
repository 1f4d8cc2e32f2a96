/*
 * Entry screen for posting a panorama: the album button opens the system content picker, and the
 * net button opens PanoBrowserActivity. When the picker returns, onActivityResult reads only the
 * image's dimensions and rejects images above the pixel limit with a toast. Otherwise it starts
 * PanoPreviewActivity with the image URI and a projection name chosen by getModel. The background
 * bitmap is decoded from a resource in onCreate and recycled in onDestroy.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mobclick.android.MobclickAgent;

import java.io.FileDescriptor;

import roboguice.inject.InjectView;

public class PostPanoramaActivity extends CommonActivity {

	private Bitmap postBg;
	
	@InjectView(R.id.postBg)
	private RelativeLayout postBgLayout;

	@InjectView(R.id.album)
	private Button album;

	@InjectView(R.id.net)
	private Button net;

	static final public int SELECT_PICTURE = 1;

	private Uri selectedUri;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.post_panorama);
		
		postBg = loadBitmap(R.drawable.post_bg);
		postBgLayout.setBackgroundDrawable(new BitmapDrawable(postBg));

		album.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Cleared before picking, so a cancelled pick leaves no earlier URI behind.
				selectedUri = null;
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, PostPanoramaActivity.this.getResources().getString(R.string.Photos)),
						SELECT_PICTURE);
			}
		});

		net.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PostPanoramaActivity.this, PanoBrowserActivity.class);
				startActivity(intent);
			}
		});

	}
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (postBg != null && !postBg.isRecycled()) {
			postBg.recycle();
		}
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event triggers exit(); auto-repeats from a held key go to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// Picks the projection from the aspect ratio: 2:1 sphere, 6:1 or 1:6 cube, otherwise cylinder
	public String getModel(int width, int height) {
		String model = null;
		// Returns null before either division below could divide by zero.
		if (width == 0 || height == 0) {
			return null;
		}

		// Integer division: 4000x2000 and 4100x2000 both give 2 (sphere), 1000x6000 gives 0 one
		// way and 6 the other (cube), and 3000x2000 gives 1 (cylinder).
		if (width / height == 2) {
			model = "sphere";
		} else {
			if (width / height == 6 || height / width == 6) {
				model = "cube";
			} else {
				model = "cylinder";
			}
		}

		return model;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				selectedUri = data.getData();
				try {
					ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(selectedUri, "r");
					FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 1;
					// only read the dimensions, not the pixels
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opts);
					// Closed before any pixels are read; only outWidth and outHeight are used from
					// here on.
					parcelFileDescriptor.close();
					Log.i("Image option", opts.outWidth + " " + opts.outHeight + " " + opts);

					int width = opts.outWidth, height = opts.outHeight;
					// The limit is 2,097,152 pixels: 2048x1024 passes exactly, and 4096x1024 is
					// rejected.
					if (width * height > 2048 * 1024) {
						toast(this.getResources().getString(R.string.panoSizeValid));
					} else {
						String model = getModel(width, height);
						Intent intent = new Intent(this, PanoPreviewActivity.class);
						intent.putExtra("PanoPathSmall", selectedUri.toString());
						intent.putExtra("PanoModel", model);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					toast(getString(R.string.imageNotExist));
				}
			}
		}
	}

}
