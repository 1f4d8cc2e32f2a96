/*
 * Covers panorama files, the image loader and rendering. It checks that ImageFormat reads back
 * what it wrote, and that the info screen opens the player with working controls, favourite and
 * share. It also checks that RenderView turns again after its surface comes back, how ImageLoader
 * keeps and fetches files, and that the sphere, cylinder and cube bodies put each texture block in
 * place. Body pictures come from blocks, whose green channel encodes each block's index, so a
 * texture's first pixel tells which block it holds. draws runs a body against a GL10 proxy that
 * records bound textures, uploaded pixels, vertex arrays and deletes.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.gl.CubeBody;
import com.weltaria.easypano.gl.CylinderBody;
import com.weltaria.easypano.gl.IBody;
import com.weltaria.easypano.gl.IResourceLoadListener;
import com.weltaria.easypano.gl.ImageFormat;
import com.weltaria.easypano.gl.RenderView;
import com.weltaria.easypano.gl.SphereBody;
import com.weltaria.easypano.net.IImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics make drawn and compressed bitmaps hold real pixels, which the block colours in
 * draws rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJobsTest extends AppTestCase {

	/** A JPEG whose 256-pixel blocks are grey but for green, 8 + 10 times the block's index. */
	static byte[] blocks(int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		Paint paint = new Paint();
		// c and r count 256-pixel blocks while a block's start lies inside the picture; 768x256
		// gives 3 columns and 1 row, with greens 8, 18 and 28 for indexes 0 to 2.
		for (int c = 0; c * 256 < width; c++) {
			for (int r = 0; r * 256 < height; r++) {
				// The index is row times the rounded-up column count plus column; a 512x3072 cube
				// strip has 2 columns and 12 rows, so its top green is 8 + 10 * 23 = 238, still
				// under 255.
				paint.setColor(Color.rgb(128, 8 + 10 * (r * ((width + 255) / 256) + c), 128));
				canvas.drawRect(c * 256, r * 256, c * 256 + 256, r * 256 + 256, paint);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Greens ten apart survive JPEG at quality 100 closely enough for draws to round them back
		// to the index.
		b.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}

	static File file(byte[] data) throws Exception {
		// The temporary file is left in place after the method returns.
		File f = File.createTempFile("pano", ".jpg");
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Test
	public void imageFormatReadsBackWhatItWrote() throws Exception {
		ImageFormat written = new ImageFormat("", 600, 300);
		// Block 3 is written before block 1, so the read checks below require the written order to
		// be kept, not sorted.
		written.addBlock(new ImageFormat.ImageBlock(3, new byte[] { 1, 2, 3 }, 4));
		written.addBlock(new ImageFormat.ImageBlock(1, new byte[] { 9 }, 0));
		File f = File.createTempFile("pano", ".panoeasy");
		FileOutputStream out = new FileOutputStream(f);
		written.output(out);
		out.close();
		ImageFormat read = new ImageFormat(f.getPath());
		assertEquals(600, read.getWidth());
		assertEquals(300, read.getHeight());
		assertTrue(read.getBlockWidth() > 0 && read.getBlockHeight() > 0);
		assertEquals(written.getBlockWidth(), read.getBlockWidth());
		assertEquals(written.getBlockHeight(), read.getBlockHeight());
		assertEquals(2, read.getBlocks().size());
		for (int i = 0; i < 2; i++) {
			assertEquals(written.getBlocks().get(i).getIndex(), read.getBlocks().get(i).getIndex());
			assertArrayEquals(written.getBlocks().get(i).getData(), read.getBlocks().get(i).getData());
		}
	}

	@Test
	public void panoInfoOpensPlayer() throws Exception {
		final User me = signUp("player");
		final Integer panoId = upload(me, picture(512, 256));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoInfoActivity.class);
		intent.putExtra("PanoID", panoId).putExtra("AccountID", me.getAccountId());
		// The server answers after the screen is laid out: its load task runs on its own thread later.
		PausedExecutorService executor = new PausedExecutorService();
		// AsyncTasks go to a paused executor until runAll, after the main looper has idled; the
		// finally block restores the default executor even when setup throws.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		PanoInfoActivity info;
		try {
			info = Robolectric.buildActivity(PanoInfoActivity.class, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			executor.runAll();
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			executor.shutdown();
		}
		// getField reads the activity's private image view by its name.
		final ImageView panoView = getField(info, "panoView");
		// The picture is tapped once it shows, as a person would.
		waitUntil(() -> panoView.getDrawable() != null);
		panoView.performClick();
		ActivityController<PanoPlayActivity> player = Robolectric
				.buildActivity(PanoPlayActivity.class, shadowOf(info).getNextStartedActivity()).setup();
		final PanoPlayActivity pp = player.get();
		waitUntil(() -> pp.panoLoaded && pp.nickNameView.getText().toString().equals("player"));
		// The loaded-size label must read digits followed by k.
		assertTrue(pp.loadded.getText().toString().matches("\\d+k"));
		// The downloaded panorama is kept under external storage as pano, its id, ".jpg.panoeasy".
		assertTrue(new File(Environment.getExternalStorageDirectory(), "EasyPano/panos/pano" + panoId
				+ ".jpg.panoeasy").isFile());
		assertEquals(View.INVISIBLE, pp.progressLayout.getVisibility());
		assertEquals(View.VISIBLE, pp.playBtn.getVisibility());

		// Play sets movedX to 5, pause clears play, a touch on playToLeft sets movedX to -5, and
		// the zoom-in button sets movedFov to -3.0.
		pp.playBtn.performClick();
		assertEquals(5f, (Float) getField(pp.renderView, "movedX"), 0);
		assertEquals(View.VISIBLE, pp.pauseBtn.getVisibility());
		pp.pauseBtn.performClick();
		assertFalse((Boolean) getField(pp.renderView, "play"));
		pp.playToLeft.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertEquals(-5f, (Float) getField(pp.renderView, "movedX"), 0);
		pp.addFovBtn.performClick();
		assertEquals(-3.0, (Double) getField(pp.renderView, "movedFov"), 0);

		pp.findViewById(R.id.favorite).performClick();
		// Favouriting runs in the background, so the test waits until the panorama appears in the
		// account's favourites.
		waitUntil(() -> {
			for (JsonResult p : ((JsonListResult) inject(IPanoService.class)
					.getCollectPanos(me.getAccountId(), 10, 1, null, null).getData()).getChilds()) {
				if (p.getInt("PanoID").equals(panoId)) {
					return true;
				}
			}
			return false;
		});
		// Sharing sends the picture kept here.
		String path = pp.getIntent().getStringExtra("PanoPathSmall");
		assertTrue(new File(ImageLoader.getInstance().getCacheSDCardFile(path, "panos")).isFile());
		pp.share.performClick();
		assertEquals(View.VISIBLE, pp.shareDialog.getVisibility());
		// Twitter's sign-in redirects back to the open player, which then uploads; with no sign-in
		// done here, twitter4j refuses and the player says so.
		Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://mainactivity?oauth_verifier=x"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// The redirect must resolve to the player with singleTop launch mode, so it reaches the
		// open player through newIntent.
		ActivityInfo target = pp.getPackageManager().resolveActivity(redirect, 0).activityInfo;
		assertEquals(PanoPlayActivity.class.getName(), target.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode);
		// Clearing toasts first means the assertion sees only a toast raised by newIntent.
		ShadowToast.reset();
		player.newIntent(redirect);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playingTurnsAgainAfterTheSurfaceComesBack() throws Exception {
		final RenderView view = new RenderView(RuntimeEnvironment.getApplication());
		view.setControllerListener(new RenderView.ControllerListener() {
			public void started(RenderView v) {
			}

			public void stopped(RenderView v) {
			}
		});
		// The renderer gets its 1080x720 size through a GL10 whose every call does nothing.
		GLSurfaceView.Renderer renderer = getField(view, "mRenderer");
		renderer.onSurfaceChanged((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class[] { GL10.class }, (p, m, a) -> null), 1080, 720);
		view.surfaceCreated(view.getHolder());
		view.play(5f);
		// play(5f) must move pan off zero before the surface is taken away.
		waitUntil(() -> (Float) getField(view, "pan") != 0);
		// Leaving the app while playing takes the surface away; coming back brings it again.
		view.surfaceDestroyed(view.getHolder());
		// 300 ms pass with no surface; after it returns, pan must move again from its value at
		// that moment.
		Thread.sleep(300);
		view.surfaceCreated(view.getHolder());
		final float pan = getField(view, "pan");
		waitUntil(() -> (Float) getField(view, "pan") != pan);
		view.destroy();
	}

	@Test
	public void imageLoaderKeepsAndFetchesFilesAndAnswersEveryLoad() throws Exception {
		User me = signUp("keeper");
		byte[] served = picture(64, 32), kept = picture(8, 8);
		String url = inject(IPanoService.class).getPano(null, upload(me, served)).getData().getUrl("PanoPath");
		ImageLoader loader = ImageLoader.getInstance();
		// Not kept yet, so fetched; once kept, read from the file.
		assertArrayEquals(served, loader.loadFile(url, "Kept"));
		loader.refreshCache("Kept", url, kept);
		assertArrayEquals(kept, loader.loadFile(url, "Kept"));
		// A picture header on data that does not decode still answers each load.
		String broken = "file://" + file(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1, 2, 3 }).getPath();
		final int[] answers = new int[1];
		// The proxy counts imageLoaded calls, answers TRUE to isActive and null to every other
		// call.
		IImageLoadCallback count = (IImageLoadCallback) Proxy.newProxyInstance(IImageLoadCallback.class.getClassLoader(),
				new Class[] { IImageLoadCallback.class }, (p, m, a) -> {
					answers[0] += m.getName().equals("imageLoaded") ? 1 : 0;
					return m.getName().equals("isActive") ? Boolean.TRUE : null;
				});
		// The same broken file is loaded twice and each load must add exactly one answer, so a
		// second load of a failed picture still calls back.
		for (int i = 1; i <= 2; i++) {
			loader.loadNetImage("Clips", broken, count, 1, "small", 8, 8);
			final int n = i;
			waitUntil(() -> answers[0] == n);
		}
	}

	/** A block's texture is in place when this holds for each of its points. */
	interface Place {
		boolean holds(int c, int r, float x, float y, float z);
	}

	@Test
	public void fullPictureCacheKeepsARefreshedPicture() throws Exception {
		ImageLoader loader = ImageLoader.getInstance();
		String name = "full" + System.nanoTime();
		// Ten 4x4 pictures fill the "Photo" cache before picture 0 is refreshed with an 8x8 one.
		for (int i = 0; i < 10; i++) {
			loader.refreshCache("Photo", "http://host/" + name + i + ".jpg", picture(4, 4));
		}
		loader.refreshCache("Photo", "http://host/" + name + "0.jpg", picture(8, 8));
		// The cache key is the folder, a separator and the file name from the address; the kept
		// bitmap must be the 8-wide one.
		Bitmap kept = (Bitmap) loader.imageCache.get("Photo" + File.separator + name + "0.jpg");
		assertNotNull(kept);
		assertEquals(8, kept.getWidth());
	}

	@Test
	public void bodiesDrawTheirBlocksInPlace() throws Exception {
		// The app's injector hands ImageLoader the application.
		inject(IPanoService.class);
		// A 512x256 sphere gives 2 blocks in 2 columns; each point lies on the unit sphere and
		// either near a pole or within its column's slice of the turn.
		draws(new SphereBody(null, RuntimeEnvironment.getApplication(), uri(512, 256)), 2, 2,
				(c, r, x, y, z) -> Math.abs(x * x + y * y + z * z - 1) < 1e-4 && (Math.abs(y) > 0.999 || inPan(c, 2, x, z)));
		// A 768x256 cylinder gives 3 blocks; each point lies on the unit-radius cylinder within
		// its column's slice.
		draws(new CylinderBody(null, RuntimeEnvironment.getApplication(), uri(768, 256)), 3, 3,
				(c, r, x, y, z) -> Math.abs(x * x + z * z - 1) < 1e-4 && inPan(c, 3, x, z));
		// A 1:6 strip of faces two blocks wide and high: front, right, back, left, up, down.
		draws(new CubeBody(RuntimeEnvironment.getApplication(), uri(512, 3072)), 24, 2,
				(c, r, x, y, z) -> new float[] { -z, x, z, -x, y, -y }[r / 2] > 0.9999);
	}

	private static String uri(int width, int height) throws Exception {
		return "file://" + file(blocks(width, height)).getPath();
	}

	private static boolean inPan(int c, int columns, float x, float z) {
		// The point's angle from atan2(x, -z) becomes a fraction of a turn times the column count,
		// minus c, wrapped into 0 to columns; for columns 3 and x=1, z=0 the angle is a quarter
		// turn, giving d = 0.75 for column 0, which passes.
		double d = ((Math.atan2(x, -z) / (2 * Math.PI) * columns - c) % columns + columns) % columns;
		// The 1e-3 margin at both ends lets seam points of neighbouring columns pass.
		return d < 1 + 1e-3 || d > columns - 1e-3;
	}

	private void draws(IBody body, int blocks, int columns, Place place) throws Exception {
		final boolean[] loaded = new boolean[1];
		body.loadResource(new IResourceLoadListener() {
			public void compled(IBody b, boolean success) {
				loaded[0] = success;
			}

			public void setLoadedSize(int size) {
			}

			public void setTotalSize(int size) {
			}

			public boolean isActive() {
				return true;
			}
		});
		// Rendering starts only once the body reports a successful load.
		waitUntil(() -> loaded[0]);
		final Map<Integer, Integer> colours = new HashMap<Integer, Integer>();
		final Map<Integer, float[]> meshes = new HashMap<Integer, float[]>();
		final int[] state = new int[2];
		final FloatBuffer[] vertices = new FloatBuffer[1];
		// glGenTextures hands out ids from 1, glBindTexture records the current id, glTexImage2D
		// keeps the first pixel's colour, glVertexPointer keeps the array, glDrawArrays copies
		// count times three floats, and glDeleteTextures adds up deletes.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class }, (p, m, a) -> {
			switch (m.getName()) {
			case "glGenTextures":
				for (int i = 0; i < (Integer) a[0]; i++) {
					((int[]) a[1])[i] = i + 1;
				}
				break;
			case "glBindTexture":
				state[0] = (Integer) a[1];
				break;
			case "glTexImage2D":
				ByteBuffer px = (ByteBuffer) a[8];
				colours.put(state[0], Color.rgb(px.get(0) & 255, px.get(1) & 255, px.get(2) & 255));
				break;
			case "glVertexPointer":
				vertices[0] = (FloatBuffer) a[3];
				break;
			case "glDrawArrays":
				float[] v = new float[(Integer) a[2] * 3];
				// A duplicate is read so the body's own buffer position does not move.
				vertices[0].duplicate().get(v);
				meshes.put(state[0], v);
				break;
			case "glDeleteTextures":
				state[1] += (Integer) a[0];
			}
			return null;
		});
		body.onCreated(gl, null);
		body.render(gl);
		// Each block must get exactly one texture and one drawn mesh.
		assertEquals(blocks, colours.size());
		assertEquals(blocks, meshes.size());
		for (int t : meshes.keySet()) {
			// The green value gives back the index: green 28 gives (28 - 8) / 10 = 2, so for 3
			// columns c = 2 and r = 0.
			int index = Math.round((Color.green(colours.get(t)) - 8) / 10f), c = index % columns, r = index / columns;
			float[] v = meshes.get(t);
			assertTrue(v.length > 0);
			for (int i = 0; i < v.length; i += 9) {
				double ax = v[i + 3] - v[i], ay = v[i + 4] - v[i + 1], az = v[i + 5] - v[i + 2];
				double bx = v[i + 6] - v[i], by = v[i + 7] - v[i + 1], bz = v[i + 8] - v[i + 2];
				// Seen from the middle, each triangle turns counter-clockwise, so culling keeps it.
				assertTrue((ay * bz - az * by) * v[i] + (az * bx - ax * bz) * v[i + 1] + (ax * by - ay * bx) * v[i + 2] <= 1e-9);
			}
			// Every vertex of the block's mesh must satisfy the body's place rule.
			for (int i = 0; i < v.length; i += 3) {
				assertTrue("block " + c + "," + r, place.holds(c, r, v[i], v[i + 1], v[i + 2]));
			}
		}
		body.destroy();
		// destroy must delete exactly one texture per block.
		assertEquals(blocks, state[1]);
	}
}
