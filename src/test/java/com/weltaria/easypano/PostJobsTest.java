/*
 * Robolectric tests that drive the panorama-posting screens from start to finish. A picture is
 * either picked through the Album provider or fetched by address in PanoBrowserActivity. It then
 * passes through PanoPreviewActivity and PostActivity, and the test finds the posted description
 * in the poster's list, read through IPanoService. Album serves whatever file pick last put in its
 * static field. The picture sizes decide the outcome: 2050 x 1024 is refused with a toast, 1000 x
 * 500 gives sphere and 1536 x 256 gives cube.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make bitmap decoding read the actual picture bytes, which the size checks depend
 * on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostJobsTest extends AppTestCase {

	/** The album: serves the file of the picture last picked under any address. */
	public static class Album extends ContentProvider {
		/**
		 * Static because Robolectric, not the test, creates the provider instance.
		 */
		static File picture;

		/**
		 * The uri and mode are ignored, so every address opens the same file, read-only.
		 */
		public ParcelFileDescriptor openFile(Uri uri, String mode) {
			try {
				return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (Exception e) {
				// openFile here declares no checked exception, so a missing file surfaces as an
				// unchecked one.
				throw new IllegalStateException(e);
			}
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void album() {
		Robolectric.setupContentProvider(Album.class, "album");
	}

	@Test
	public void albumPictureIsPosted() throws Exception {
		User me = signUp("poster");
		PostPanoramaActivity post = Robolectric.setupActivity(PostPanoramaActivity.class);
		// A 2050 x 1024 pick is refused: no preview starts and the size toast shows instead.
		pick(post, picture(2050, 1024));
		assertNull(shadowOf(post).getNextStartedActivity());
		assertEquals(post.getString(R.string.panoSizeValid), ShadowToast.getTextOfLatestToast());

		// At 1000 x 500 the width is twice the height, and the preview opens as a sphere.
		pick(post, picture(1000, 500));
		Intent preview = shadowOf(post).getNextStartedActivity();
		assertEquals("sphere", preview.getStringExtra("PanoModel"));
		previewAndPost(me, preview);
	}

	@Test
	public void pickThatIsNoPictureClosesThePreview() throws Exception {
		PostPanoramaActivity post = Robolectric.setupActivity(PostPanoramaActivity.class);
		pick(post, "not a picture".getBytes());
		final PanoPreviewActivity pv = Robolectric
				.buildActivity(PanoPreviewActivity.class, shadowOf(post).getNextStartedActivity()).setup().get();
		// The preview finds out only after setup that the bytes are no image, so the test polls
		// until it finishes.
		waitUntil(() -> pv.isFinishing());
		assertEquals(pv.getString(R.string.imageNotExist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void browsedPictureIsPosted() throws Exception {
		User me = signUp("browser");
		// 1536 / 256 is 6, so the uploaded panorama is a cube; its PanoPath address is what the
		// browser then fetches.
		Integer panoId = upload(me, picture(1536, 256));
		String address = inject(IPanoService.class).getPano(null, panoId).getData().getUrl("PanoPath");
		PanoBrowserActivity browser = Robolectric.setupActivity(PanoBrowserActivity.class);
		((EditText) browser.findViewById(R.id.address)).setText(address);
		browser.findViewById(R.id.go).performClick();
		waitUntil(() -> shadowOf(browser).peekNextStartedActivity() != null);
		Intent preview = shadowOf(browser).getNextStartedActivity();
		assertEquals("cube", preview.getStringExtra("PanoModel"));
		// The browser hands the preview a downloaded local copy, not the remote address.
		assertTrue(preview.getStringExtra("PanoPathSmall").startsWith("file:"));
		previewAndPost(me, preview);
	}

	@Test
	public void browserStaysFreeWhileAPictureDownloads() throws Exception {
		PanoBrowserActivity browser = Robolectric.setupActivity(PanoBrowserActivity.class);
		// A server that takes the request and never answers.
		try (ServerSocket silent = new ServerSocket(0)) {
			((EditText) browser.findViewById(R.id.address)).setText("127.0.0.1:" + silent.getLocalPort() + "/pano.jpg");
			long start = System.currentTimeMillis();
			browser.findViewById(R.id.go).performClick();
			// The click must return within 2 seconds even though the server never answers, so the
			// download cannot run on the main thread.
			assertTrue(System.currentTimeMillis() - start < 2000);
		}
		// The failed download is reported later with the imageNotExist toast, which is awaited
		// after the socket has closed.
		waitUntil(() -> browser.getString(R.string.imageNotExist).equals(ShadowToast.getTextOfLatestToast()));
	}

	private void pick(PostPanoramaActivity post, final byte[] picture) throws Exception {
		Album.picture = PlayJobsTest.file(picture);
		// nanoTime gives each pick an address of its own; the provider serves the same file for
		// any of them.
		Uri picked = Uri.parse("content://album/pano" + System.nanoTime() + ".jpg");
		post.findViewById(R.id.album).performClick();
		// Feeds the picked address back as the result of the picker intent that the album button
		// started.
		shadowOf(post).receiveResult(shadowOf(post).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(picked));
		// Runs work the activity posted to the main looper while handling the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Previews the picture, goes on and posts it, then finds it in the poster's panorama list. */
	private void previewAndPost(User me, Intent preview) throws Exception {
		final PanoPreviewActivity pv = Robolectric.buildActivity(PanoPreviewActivity.class, preview).setup().get();
		// The progress layout turns invisible once the picture has loaded.
		waitUntil(() -> pv.progressLayout.getVisibility() == View.INVISIBLE);
		// The loaded size is shown as a whole number followed by k, for example 512k.
		assertTrue(pv.loadded.getText().toString().matches("\\d+k"));
		pv.done.performClick();
		Intent next = shadowOf(pv).getNextStartedActivity();
		assertEquals(preview.getStringExtra("PanoPathSmall"), next.getStringExtra("PanoPathSmall"));
		assertEquals(preview.getStringExtra("PanoModel"), next.getStringExtra("PanoModel"));

		final PostActivity post = Robolectric.buildActivity(PostActivity.class, next).setup().get();
		// The unique description is how the post is found again in the list.
		String descr = "posted " + System.nanoTime();
		((EditText) post.findViewById(R.id.descr)).setText(descr);
		post.done.performClick();
		waitUntil(() -> post.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		// Reads the first 50 of the poster's panoramas, as seen by the poster.
		JsonListResult list = (JsonListResult) inject(IPanoService.class)
				.getPanosByAccount(me.getAccountId(), me.getAccountId(), 50, 1, null, null).getData();
		for (JsonResult pano : list.getChilds()) {
			if (descr.equals(pano.getString("PanoDetail"))) {
				assertEquals(preview.getStringExtra("PanoModel"), pano.getString("PanoModel"));
				return;
			}
		}
		throw new AssertionError("not in the list");
	}
}
