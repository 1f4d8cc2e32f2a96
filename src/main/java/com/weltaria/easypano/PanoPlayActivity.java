/*
 * Shows a panorama on a RenderView and wires up the player controls once it has loaded. onCreate
 * reads the picture path, model and id from the intent extras and picks a sphere, cube or cylinder
 * body through createBody. It then starts loading with a ResourceLoadListener, which reports
 * progress and completion back through the activity's handler. Only after a successful load are
 * the play, zoom, rotate and share listeners attached and a ProfileLoadTask started. The isActive
 * flag, set in onResume and cleared in onDestroy, tells the loader whether the screen is still
 * alive. Sharing goes through Facebook authorization and a photo upload, or through Twitter OAuth
 * in a browser that returns via onNewIntent.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.gl.CubeBody;
import com.weltaria.easypano.gl.CylinderBody;
import com.weltaria.easypano.gl.IBody;
import com.weltaria.easypano.gl.IResourceLoadListener;
import com.weltaria.easypano.gl.RenderView;
import com.weltaria.easypano.gl.SphereBody;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.inject.InjectView;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

/**
 * 播放全景图
 * 
 */
public class PanoPlayActivity extends CommonActivity implements
		RenderView.ControllerListener {
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	public static final String consumerKey = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * getOAuthRequestToken is given this URL, and onNewIntent only treats an incoming intent as
	 * the Twitter return when its data starts with it, so both uses must stay equal.
	 */
	private final String CALLBACKURL = "myapp://mainactivity";
	@InjectView(value = R.id.renderView)
	RenderView renderView;

	@Inject
	private IAccountService accountService;

	@InjectView(value = R.id.playBtn)
	Button playBtn;
	@InjectView(value = R.id.pauseBtn)
	Button pauseBtn;

	@InjectView(value = R.id.play_toleft)
	Button playToLeft;

	@InjectView(value = R.id.play_toright)
	Button playToRight;

	@InjectView(value = R.id.addFovBtn)
	Button addFovBtn;

	@InjectView(value = R.id.subFovBtn)
	Button subFovBtn;

	@InjectView(value = R.id.play)
	private RelativeLayout loadding;

	@InjectView(value = R.id.progressbar)
	ProgressBar progressbar;
	@InjectView(value = R.id.loadded)
	TextView loadded;
	@InjectView(value = R.id.play_bg)
	ImageView playBg;
	@InjectView(value = R.id.head)
	ImageView headView;

	@InjectView(value = R.id.info_dlg)
	private RelativeLayout infoDialog;
	@InjectView(value = R.id.favorite)
	private Button favorite;
	@InjectView(value = R.id.close)
	private Button close;

	@InjectView(value = R.id.share_dlg)
	LinearLayout shareDialog;

	Facebook mFacebook;
	/**
	 * Requested from Facebook when the facebook share button calls authorize.
	 */
	static final String[] PERMISSIONS = new String[] { "publish_stream",
			"read_stream", "offline_access" };
	private Twitter twitter;

	@InjectView(value = R.id.facebook)
	Button facebook;
	@InjectView(value = R.id.twiter)
	Button twitterBtn;
	@InjectView(value = R.id.cancel)
	private Button cancel;
	@InjectView(value = R.id.share)
	Button share;

	@InjectView(value = R.id.progress_layout)
	LinearLayout progressLayout;
	@InjectView(value = R.id.nickname)
	TextView nickNameView;

	@InjectView(value = R.id.photos)
	TextView panoCountView;

	@InjectView(value = R.id.followings)
	TextView followingCountView;

	@InjectView(value = R.id.followers)
	TextView followerCountView;

	/**
	 * Decoded in onCreate and shown as the background until loading finishes; onDestroy recycles
	 * it.
	 */
	private Bitmap loaddingImg;
	/**
	 * Source path for the body, and also the key for the ImageLoader cache lookups behind the
	 * Twitter and Facebook uploads.
	 */
	private String panoPath;
	/**
	 * Set to true on the handler's thread once the resource has loaded successfully.
	 */
	boolean panoLoaded = false;
	/**
	 * Read through ResourceLoadListener.isActive and in its failure branch; onDestroy sets it to
	 * false.
	 */
	private boolean isActive = true;
	@Inject
	private IPanoService panoService;

	private AsyncFacebookRunner mAsyncRunner;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.pano_play);
		initBack();
		System.gc();
		showMemory();
		mFacebook = new Facebook(APP_ID);

		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// getExtras() must be non-null here. PanoModel must also be present, because createBody
		// calls equals on it. Bundle.getInt returns 0 for a missing PanoID.
		panoPath = getIntent().getExtras().getString("PanoPathSmall");
		String panoModel = getIntent().getExtras().getString("PanoModel");
		final Integer panoId = getIntent().getExtras().getInt("PanoID");

		Log.e("PanoPlayActivity", "onCreate");

		loaddingImg = loadBitmap(R.drawable.loading);
		playBg.setImageBitmap(loaddingImg);
		// The body is built before setPanoBody and loadResource below, so the loader always has a
		// body to fill.
		IBody panoBody = createBody(renderView, this, panoModel, panoPath);
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				infoDialog.setVisibility(View.GONE);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				shareDialog.setVisibility(View.GONE);
			}
		});

		// A user who is not logged in is sent to login instead. Otherwise the share dialog is
		// hidden and CollectTask gets the account id and pano id, in that order.
		favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = getCurUser();
				if (user == null) {
					goLogin();
				} else {
					shareDialog.setVisibility(View.GONE);
					new CollectTask(PanoPlayActivity.this).execute(
							user == null ? null : user.getAccountId(), panoId);
				}
			}
		});
		renderView.setPanoBody(panoBody);

		renderView.setControllerListener(this);
		// Loading starts last, after the body and controller listener are in place, so early
		// callbacks find everything set.
		renderView.loadResource(new ResourceLoadListener(this));

	}

	/**
	 * Expects params in the order account id, pano id. It always passes true to collectPano,
	 * toasts "Success" or the service message, and returns null.
	 */
	static class CollectTask extends
			NetworkWeakAsyncTask<Integer, Integer, Long, PanoPlayActivity> {

		public CollectTask(PanoPlayActivity target) {
			super(target);
		}

		@Override
		protected Long doTask(PanoPlayActivity target, Object... params) {
			Integer doAccountId = (Integer) params[0];
			Integer panoId = (Integer) params[1];

			IResult result = target.panoService.collectPano(doAccountId,
					panoId, true);

			if (result.isSuccess()) {
				target.toast("Success");
			} else {
				target.toast(result.getMessage());
			}

			return null;
		}

	}

	/**
	 * Expects params in the order doing account id, target account id, pano id. Like CollectTask,
	 * it toasts the outcome and returns null.
	 */
	static class RecommendTask extends
			NetworkWeakAsyncTask<Integer, Integer, Long, PanoPlayActivity> {

		public RecommendTask(PanoPlayActivity target) {
			super(target);
		}

		@Override
		protected Long doTask(PanoPlayActivity target, Object... params) {
			Integer doAccountId = (Integer) params[0];
			Integer byAccountId = (Integer) params[1];
			Integer panoId = (Integer) params[2];

			IResult result = target.panoService.recommendPano(doAccountId,
					byAccountId, panoId);

			if (result.isSuccess()) {
				target.toast("Success");
			} else {
				target.toast(result.getMessage());
			}

			return null;
		}

	}

	/** The body that shows a panorama of that model; PanoPreviewActivity picks it here too. */
	static IBody createBody(RenderView renderView, Context context, String panoModel, String panoPath) {
		IBody panoBody;
		// The match is exact and case-sensitive: "sphere" and "cube" pick their bodies, and every
		// other value gives a cylinder. Unlike the other two, CubeBody is not given the
		// RenderView.
		if (panoModel.equals("sphere")) {
			panoBody = new SphereBody(renderView, context, panoPath);
		} else if (panoModel.equals("cube")) {
			panoBody = new CubeBody(context, panoPath);
		} else {
			panoBody = new CylinderBody(renderView, context, panoPath);
		}
		return panoBody;
	}

	/**
	 * Builds a fresh Twitter client, fetches a request token bound to CALLBACKURL and opens the
	 * authentication URL in a browser. A TwitterException is only printed, so the user sees
	 * nothing.
	 */
	final void doOauth() {
		try {
			twitter = new TwitterFactory().getInstance();

			twitter.setOAuthConsumer(consumerKey, consumerSecret);

			RequestToken requestToken = twitter
					.getOAuthRequestToken(CALLBACKURL);
			System.out.println("Got request token.");

			System.out.println("Request token: "
					+ requestToken.getToken());

			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(requestToken.getAuthenticationURL())));

		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reacts only to intents whose data starts with CALLBACKURL. It then uploads the cached file
	 * for panoPath from the "panos" store, and any failure is shown as a long toast.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Uri uri = intent.getData();

		if (uri != null && uri.toString().startsWith(CALLBACKURL)) {
			try {
				this.uploadImageToTwitter(ImageLoader.getInstance()
						.getCacheSDCardFile(panoPath, "panos"));
			} catch (Exception e) {
				e.printStackTrace();

				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void uploadImageToTwitter(String filePath) {
		// Gets the uploader from ImageUploadFactory's default configuration with the TWITGOO
		// provider; upload errors become a long toast.
		ImageUpload upload = new ImageUploadFactory()
				.getInstance(MediaProvider.TWITGOO);
		try {
			upload.upload(new File(filePath));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Holds the activity through a WeakReference. AccountID and PanoID are read once at
	 * construction. totalSize stays at 512000 until setTotalSize replaces it.
	 */
	static class ResourceLoadListener implements IResourceLoadListener {

		private WeakReference<PanoPlayActivity> target;
		private Integer accountId;
		private Integer panoId;
		private int totalSize = 512000;
		private int lastPer = 0;

		public ResourceLoadListener(PanoPlayActivity pp) {
			target = new WeakReference<PanoPlayActivity>(pp);
			accountId = pp.getIntent().getExtras().getInt("AccountID");
			panoId = pp.getIntent().getExtras().getInt("PanoID");
		}

		@Override
		public void compled(IBody body, boolean success) {
			final PanoPlayActivity pp = target.get();
			if (success) {
				new ProfileLoadTask(pp).execute(accountId);
				pp.handler.post(new Runnable() {
					public void run() {
						pp.panoLoaded = true;
						// Hides the progress area and loading image and reveals the render view.
						pp.progressLayout.setVisibility(View.INVISIBLE);
						pp.playBg.setVisibility(View.INVISIBLE);
						pp.renderView.setVisibility(View.VISIBLE);

						pp.share.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								// Each tap toggles the share dialog, bringing it to the front
								// before showing it.
								if (pp.shareDialog.getVisibility() == View.GONE) {
									pp.shareDialog.bringToFront();
									pp.shareDialog.setVisibility(View.VISIBLE);
								} else {
									pp.shareDialog.setVisibility(View.GONE);
								}

							}

						});

						pp.playBtn.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								// Playback buttons do nothing while the share dialog is visible,
								// so taps aimed at the dialog do not move the view.
								if (pp.shareDialog.getVisibility() == View.GONE) {
									// The sign of the play argument picks the direction: 5f here
									// and for the right button, -5f for the left one.
									pp.renderView.play(5f);
								}
							}

						});
						pp.pauseBtn.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								if (pp.shareDialog.getVisibility() == View.GONE) {
									pp.renderView.stop();
								}
							}

						});
						pp.subFovBtn.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								if (pp.shareDialog.getVisibility() == View.GONE) {
									// subFovBtn passes 3f and addFovBtn passes -3f.
									pp.renderView.playFov(3f);
								}
							}

						});
						pp.addFovBtn.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								if (pp.shareDialog.getVisibility() == View.GONE) {
									pp.renderView.playFov(-3f);
								}
							}

						});

						// Hold-to-rotate: ACTION_DOWN starts turning and ACTION_UP stops it.
						// Returning false leaves the event unconsumed.
						pp.playToLeft.setOnTouchListener(new View.OnTouchListener() {
							public boolean onTouch(View v, MotionEvent event) {
								switch (event.getAction()) {
								case MotionEvent.ACTION_DOWN:
									pp.renderView.play(-5f);
									break;

								case MotionEvent.ACTION_UP:

									pp.renderView.stop();
									break;
								}
								return false;
							}
						});
						pp.playToRight
								.setOnTouchListener(new View.OnTouchListener() {
									public boolean onTouch(View v,
											MotionEvent event) {
										switch (event.getAction()) {
										case MotionEvent.ACTION_DOWN:
											pp.renderView.play(5f);
											break;

										case MotionEvent.ACTION_UP:

											pp.renderView.stop();
											break;
										}
										return false;
									}
								});

						// Hides the dialog and starts Facebook authorization. The upload itself
						// happens in LoginDialogListener.onComplete.
						pp.facebook.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								pp.shareDialog.setVisibility(View.GONE);
								pp.mFacebook.authorize(pp, PERMISSIONS,
										new LoginDialogListener(pp));
							}
						});

						pp.twitterBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pp.shareDialog.setVisibility(View.GONE);
								pp.doOauth();
							}
						});

					}
				});
			} else {
				if (pp.isActive) {
					pp.toast(pp.getResources().getString(R.string.ConnectFail));
					pp.finish();
				}
			}
		}

		@Override
		public void setLoadedSize(final int size) {
			final PanoPlayActivity pp = target.get();
			// Maps the loaded size onto a 0..300 progress scale. With the default totalSize of
			// 512000, 256000 bytes gives 150; once the mapped value passes 200 (e.g. 409600 gives
			// 240), lastPer no longer follows it and only grows by one per call.
			int p = (int) (((double) size / totalSize) * 300);

			if (p > 200) {
				lastPer++;
			} else {
				lastPer = p;
			}
			if (lastPer > 300) {
				lastPer = 300;
			}
			final int fper = lastPer;
			pp.handler.post(new Runnable() {
				public void run() {
					// Integer division shows whole kilobytes, so 409600 bytes reads "400k".
					pp.loadded.setText(size / 1024 + "k");
					pp.progressbar.setProgress(fper);
				}
			});
		}

		@Override
		public boolean isActive() {

			final PanoPlayActivity pp = target.get();
			return pp.isActive;
		}

		@Override
		public void setTotalSize(int totalSize) {
			this.totalSize = totalSize;
		}

	}

	protected Animation inFromRightAnimation() {

		// Slides in from one parent width to the right, ending at the view's own position, with no
		// vertical movement.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		// Runs for 5000 ms and speeds up toward the end.
		inFromRight.setDuration(5000);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// The GL view is paused together with the analytics session.
		this.renderView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.renderView.onResume();
		MobclickAgent.onResume(this);
		// Marks the screen as active again, so loader callbacks may update it.
		this.isActive = true;
	}

	/**
	 * Parses the upload response and reads its "src" field. A missing field or error reply is only
	 * logged, and the other failure callbacks do nothing.
	 */
	public class SampleUploadListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(String response, Object state) {
			try {
				JSONObject json = Util.parseJson(response);
				json.getString("src");
			} catch (JSONException e) {
				Log.w("Facebook-Example", "JSON Error in response");
			} catch (FacebookError e) {
				Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
			}
		}

		public void onIOException(IOException e, Object state) {
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
		}

		public void onFacebookError(FacebookError e, Object state) {
		}

	}

	/**
	 * Keeps a plain reference to the activity. Only onComplete acts: it loads the cached pano
	 * bytes from "panos" and hands them to uploadFile.
	 */
	static class LoginDialogListener implements Facebook.DialogListener {
		private PanoPlayActivity pp;

		public LoginDialogListener(PanoPlayActivity pp) {
			this.pp = pp;
		}

		public void onComplete(Bundle values) {
			byte[] data = ImageLoader.getInstance().loadFile(pp.panoPath,
					"panos");
			pp.uploadFile(data);
		}

		public void onFacebookError(FacebookError error) {
		}

		public void onError(DialogError e) {
		}

		public void onCancel() {
		}
	}

	/**
	 * Sends an asynchronous POST with a null graph path, using the "photos.upload" method with the
	 * image bytes as "picture". The reply goes to SampleUploadListener.
	 */
	private void uploadFile(byte[] data) {
		Bundle params = new Bundle();
		params.putString("method", "photos.upload");
		params.putByteArray("picture", data);
		mAsyncRunner.request(null, params, "POST", new SampleUploadListener(),
				null);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The bitmap is recycled only once and the field is cleared, so later code cannot reuse a
		// recycled bitmap.
		if (this.loaddingImg != null && !this.loaddingImg.isRecycled()) {
			this.loaddingImg.recycle();
			this.loaddingImg = null;
		}
		this.renderView.destroy();
		// Clearing the flag stops a late load failure from toasting or finishing an activity that
		// is already gone.
		this.isActive = false;
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	public void stopped(RenderView rv) {
		playBtn.setVisibility(View.VISIBLE);
		pauseBtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void started(RenderView rv) {
		playBtn.setVisibility(View.INVISIBLE);
		pauseBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * params[0] is the profile's account id. The current user's id, or null when nobody is logged
	 * in, goes along as the viewer.
	 */
	static class ProfileLoadTask extends
			NetworkWeakAsyncTask<Integer, Integer, Long, PanoPlayActivity> {

		public ProfileLoadTask(PanoPlayActivity target) {
			super(target);
		}

		@Override
		protected Long doTask(final PanoPlayActivity target, Object... params) {

			User curUser = target.getCurUser();
			IResult result = target.accountService.getAccount(
					curUser == null ? null : curUser.getAccountId(),
					(Integer) params[0]);

			if (result.isSuccess()) {
				// Only a successful result updates the screen. The counts appear in parentheses,
				// for example "(12)", and the photo is loaded into headView on the handler's
				// thread.
				final User user = result.getData().to(User.class);

				target.handler.post(new Runnable() {

					public void run() {
						target.nickNameView.setText(user.getNickName());
						target.panoCountView.setText("(" + user.getPanoCount()
								+ ")");
						target.followingCountView.setText("("
								+ user.getFollowingCount() + ")");
						target.followerCountView.setText("("
								+ user.getFollowerCount() + ")");

						ImageLoader.getInstance().loadImage("Photo",
								user.getPhoto(),
								new ImageLoadCallback(target.headView));

					}
				});
			}

			return null;
		}

	}
}
