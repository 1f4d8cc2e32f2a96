/*
 * Previews a panorama before it is posted. PanoPlayActivity.createBody builds the body from the
 * model and small picture path extras, RenderView loads and draws it, and a LoadListener posts
 * load progress to the activity's handler. The loading image covers the view until the load
 * succeeds, and a failed load toasts and closes the screen while it is still active. Done passes
 * both extras on to PostActivity. isActive turns false in onDestroy, so late load callbacks stop
 * acting on the closed screen.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltaria.easypano.gl.IBody;
import com.weltaria.easypano.gl.IResourceLoadListener;
import com.weltaria.easypano.gl.RenderView;
import com.mobclick.android.MobclickAgent;

import java.lang.ref.WeakReference;

import roboguice.inject.InjectView;

/**
 * Shows a picked picture as the panorama it will be before posting. Going on opens PostActivity
 * with the same "PanoPathSmall" and "PanoModel" extras.
 */
public class PanoPreviewActivity extends CommonActivity {

	@InjectView(R.id.renderView)
	RenderView renderView;
	@InjectView(R.id.play_bg)
	ImageView playBg;
	@InjectView(R.id.progress_layout)
	LinearLayout progressLayout;
	@InjectView(R.id.progressbar)
	ProgressBar progressbar;
	@InjectView(R.id.loadded)
	TextView loadded;
	@InjectView(R.id.done)
	Button done;

	/**
	 * Decoded in onCreate and recycled in onDestroy.
	 */
	private Bitmap loaddingImg;
	/**
	 * Read by LoadListener; set false only in onDestroy.
	 */
	private boolean isActive = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pano_preview);
		initBack();

		final String panoPath = getIntent().getExtras().getString("PanoPathSmall");
		final String panoModel = getIntent().getExtras().getString("PanoModel");

		loaddingImg = loadBitmap(R.drawable.loading);
		playBg.setImageBitmap(loaddingImg);
		IBody panoBody = PanoPlayActivity.createBody(renderView, this, panoModel, panoPath);

		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(PanoPreviewActivity.this, PostActivity.class);
				intent.putExtra("PanoPathSmall", panoPath);
				intent.putExtra("PanoModel", panoModel);
				startActivity(intent);
			}
		});

		// The body is set before loadResource, so the load is for this body.
		renderView.setPanoBody(panoBody);
		renderView.loadResource(new LoadListener(this));
	}

	/**
	 * Shows the progress of the load, then the panorama; a picture that does not load closes the
	 * screen.
	 */
	static class LoadListener implements IResourceLoadListener {

		private WeakReference<PanoPreviewActivity> target;
		/**
		 * A default total until setTotalSize reports the real one; the progress percentage is
		 * measured against it.
		 */
		private int totalSize = 512000;

		public LoadListener(PanoPreviewActivity pp) {
			target = new WeakReference<PanoPreviewActivity>(pp);
		}

		@Override
		public void compled(IBody body, final boolean success) {
			final PanoPreviewActivity pp = target.get();
			// View changes are posted to the activity's handler, so they run on the handler's
			// thread rather than the caller's.
			pp.handler.post(new Runnable() {
				public void run() {
					if (success) {
						pp.progressLayout.setVisibility(View.INVISIBLE);
						pp.playBg.setVisibility(View.INVISIBLE);
					} else if (pp.isActive) {
						// Reached only while the screen is active, so a failure after onDestroy
						// neither toasts nor finishes a second time.
						pp.toast(pp.getResources().getString(R.string.imageNotExist));
						pp.finish();
					}
				}
			});
		}

		@Override
		public void setLoadedSize(final int size) {
			final PanoPreviewActivity pp = target.get();
			// The product is taken as a long so large sizes cannot overflow an int, and it is
			// capped at 100; for example 256000 of 512000 bytes gives 50.
			final int p = (int) Math.min(100, (long) size * 100 / totalSize);
			pp.handler.post(new Runnable() {
				public void run() {
					// Shows whole kilobytes; for example 256000 bytes shows "250k".
					pp.loadded.setText(size / 1024 + "k");
					pp.progressbar.setProgress(p);
				}
			});
		}

		@Override
		public void setTotalSize(int size) {
			// Later percentages in setLoadedSize use this real total in place of the default.
			totalSize = size;
		}

		@Override
		public boolean isActive() {
			// MeshBody passes this on to the image loader's callback as its isActive check.
			return target.get().isActive;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// renderView pauses with the activity and resumes in onResume.
		renderView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		renderView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loaddingImg != null && !loaddingImg.isRecycled()) {
			loaddingImg.recycle();
			loaddingImg = null;
		}
		// After destroy, isActive false makes any late failed-load callback skip its toast and
		// finish.
		renderView.destroy();
		isActive = false;
	}
}
