/*
 * Lets a signed-in user add a description to a chosen panorama image and upload it. onCreate reads
 * an image URI string from the launching intent's extras, shows a downsampled copy through
 * loadPreviewImage, and wires the buttons. The done button checks the text and the login state
 * before it starts PanoSaveTask. The task reads the full image bytes for the same URI, builds the
 * form fields from the current user's profile and calls the upload service, then hides progress
 * and re-enables done through the activity's handler. The preview bitmap is held in bm until
 * onDestroy recycles it.
 */
package com.weltaria.easypano;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class PostActivity extends CommonActivity {

	static final public int SELECT_PICTURE = 1;

	/**
	 * Image URI string from the intent extra, used both for the preview and, in PanoSaveTask, for
	 * the full upload bytes.
	 */
	private String selectedUri;

	private boolean newPhotoed = false;

	@Inject
	private IPanoService panoService;

	@InjectView(R.id.back)
	private Button back;

	@InjectView(R.id.done)
	Button done;

	@InjectView(R.id.descr)
	private EditText descrEdit;

	@InjectView(R.id.pano)
	private ImageView pano;

	@InjectView(R.id.progress)
	LinearLayout progress;

	private Bitmap bm;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.post);

		this.selectedUri = getIntent().getExtras().getString("PanoPathSmall");
		loadPreviewImage();

		back.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		done.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String descr = descrEdit.getText().toString();
				// A blank or whitespace-only description stops here with an alert; otherwise a
				// missing user is sent to login instead of uploading.
				if (descr == null || descr.trim().length() == 0) {
					alert("Please enter descr");
				} else {
					if (getCurUser() == null) {
						goLogin();
					} else {
						// Showing progress and disabling done before execute stops repeated taps
						// from starting a second upload; PanoSaveTask undoes both when it
						// finishes.
						progress.setVisibility(View.VISIBLE);
						done.setEnabled(false);
						// The description fills both task parameters, so it is sent as the pano
						// name and as the detail.
						new PanoSaveTask(PostActivity.this).execute(descr, descr);
					}
				}

			}
		});

	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bm != null) {
			bm.recycle();
			bm = null;
		}
	}

	public Bitmap loadBitmap(String uri) {
		InputStream input = null;
		BufferedInputStream bfInpt = null;
		Bitmap bitmap = null;

		try {
			Uri ui = Uri.parse(uri);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// downsampled preview to keep memory use low
			opts.inSampleSize = 4;
			// Two bytes per pixel: a 4000x2000 image at sample size 4 decodes to 1000x500, about 1
			// MB.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			ContentResolver resolver = getContentResolver();
			input = resolver.openInputStream(ui);
			bfInpt = new BufferedInputStream(input, 1024 * 8);
			bitmap = BitmapFactory.decodeStream(bfInpt, null, opts);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bfInpt != null) {
				try {
					bfInpt.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Null when the URI can't be opened or decoded, and the preview view then shows no image.
		return bitmap;
	}

	protected void loadPreviewImage() {
		bm = loadBitmap(selectedUri);
		pano.setImageBitmap(bm);
	}

	static class PanoSaveTask extends NetworkWeakAsyncTask<Object, Void, Void, PostActivity> {

		public PanoSaveTask(PostActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final PostActivity target, Object... params) {
			// Reads the whole file for the URI, not the downsampled preview held in bm.
			byte[] buff = ImageLoader.getInstance().loadFile(target.selectedUri);

			String title = (String) params[0];
			String descr = (String) params[1];
			FormFile pano = new FormFile("", buff, "PanoData");

			User user = target.getCurUser();
			Map<String, String> text = new HashMap<String, String>();
			text.put("PanoName", title);
			text.put("PanoDetail", descr);
			text.put("Country", user.getCountry());
			text.put("State", user.getState());
			text.put("City", user.getCity());

			text.put("Address", user.getAddress());
			// Missing coordinates are sent as "0" rather than left out.
			text.put("GisX", user.getGisX() == null ? "0" : user.getGisX().toString());
			text.put("GisY", user.getGisY() == null ? "0" : user.getGisY().toString());

			text.put("DoAccountId", user.getAccountId().toString());
			text.put("ShootTime", target.format(new Date()));

			IResult result = target.panoService.uploadPano(text, pano);
			if (result.isSuccess()) {
				target.toast("Upload Success");
				Intent intent = new Intent(target, MainActivity.class);
				target.startActivity(intent);
				target.finish();
			} else {
				target.toast(result.getMessage());
			}

			// Runs after both outcomes, so a failed upload leaves done usable for a retry.
			target.handler.post(new Runnable() {
				@Override
				public void run() {
					target.progress.setVisibility(View.GONE);
					target.done.setEnabled(true);
				}
			});

			return null;
		}
	}

}
