package com.weltaria.easypano.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weltaria.easypano.net.IImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A body whose mesh is cut along the picture's blocks, each part textured by its block. The mesh
 * is a grid of columns x rows cells over the whole picture; the subclass places each point of the
 * picture (u and v from 0 to 1, left to right and top to bottom) on the body.
 */
abstract class MeshBody implements IBody {

	/** Cell corners as column and row steps: counter-clockwise when seen from inside. */
	private static final int[] CORNERS = { 0, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 1 };

	private final RenderView view;
	private final String path;
	private final int columns, rows;
	protected volatile ImageFormat imf;
	private int[] textures;
	private FloatBuffer[] vertices, texCoords;
	private GL10 gl;

	MeshBody(RenderView view, String path, int columns, int rows) {
		this.view = view;
		this.path = path;
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Puts the body's point for the picture point u, v in p; cu, cv is the middle of its cell.
	 */
	abstract void point(double u, double v, double cu, double cv, float[] p);

	public void loadResource(final IResourceLoadListener listener) {
		ImageLoader.getInstance().loadPano(path, new IImageLoadCallback() {

			public void imageLoaded(Bitmap bitmap, String key, String localPath) {
			}

			public void setTotalSize(int size) {
				listener.setTotalSize(size);
			}

			public void setLoadedSize(int size) {
				listener.setLoadedSize(size);
			}

			public boolean isActive() {
				return listener.isActive();
			}

			public void imageForamtLoaded(ImageFormat f, String key, String localPath) {
				imf = f;
				listener.compled(MeshBody.this, f != null);
				if (view != null) {
					view.requestRender();
				}
			}
		});
	}

	public void onCreated(GL10 gl, EGLConfig config) {
		// A new surface has none of the old textures.
		textures = null;
		if (imf != null) {
			makeTextures(gl);
		}
	}

	public void render(GL10 gl) {
		if (textures == null && imf != null) {
			makeTextures(gl);
		}
		if (textures == null) {
			return;
		}
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		for (int i = 0; i < textures.length; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices[i]);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords[i]);
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, vertices[i].capacity() / 3);
		}
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}

	public void destroy() {
		if (textures != null) {
			gl.glDeleteTextures(textures.length, textures, 0);
		}
		textures = null;
		vertices = null;
		texCoords = null;
		imf = null;
	}

	/**
	 * Makes a texture of each block, and the part of the mesh that the block covers.
	 */
	private void makeTextures(GL10 gl) {
		this.gl = gl;
		List<ImageFormat.ImageBlock> blocks = imf.getBlocks();
		int n = blocks.size();
		int[] ids = new int[n];
		gl.glGenTextures(n, ids, 0);
		vertices = new FloatBuffer[n];
		texCoords = new FloatBuffer[n];
		int w = imf.getWidth(), h = imf.getHeight(), bw = imf.getBlockWidth(), bh = imf.getBlockHeight();
		int cols = (w + bw - 1) / bw;
		for (int i = 0; i < n; i++) {
			ImageFormat.ImageBlock block = blocks.get(i);
			Bitmap bitmap = BitmapFactory.decodeByteArray(block.getData(), 0, block.getData().length);
			ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
			// ARGB_8888 pixels lie in memory as R, G, B, A bytes.
			bitmap.copyPixelsToBuffer(pixels);
			pixels.position(0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, ids[i]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL10.GL_RGBA,
					GL10.GL_UNSIGNED_BYTE, pixels);
			bitmap.recycle();
			// Edge blocks are only partly filled, from their top left corner.
			int x = block.getIndex() % cols * bw, y = block.getIndex() / cols * bh;
			double[] us = cuts((double) x / w, (double) Math.min(x + bw, w) / w, columns);
			double[] vs = cuts((double) y / h, (double) Math.min(y + bh, h) / h, rows);
			int cells = (us.length - 1) * (vs.length - 1);
			vertices[i] = buffer(cells * 18);
			texCoords[i] = buffer(cells * 12);
			float[] p = new float[3];
			for (int r = 0; r + 1 < vs.length; r++) {
				for (int c = 0; c + 1 < us.length; c++) {
					for (int k = 0; k < CORNERS.length; k += 2) {
						double u = us[c + CORNERS[k]], v = vs[r + CORNERS[k + 1]];
						point(u, v, (us[c] + us[c + 1]) / 2, (vs[r] + vs[r + 1]) / 2, p);
						vertices[i].put(p);
						texCoords[i].put((float) ((u * w - x) / bw));
						texCoords[i].put((float) ((v * h - y) / bh));
					}
				}
			}
			vertices[i].position(0);
			texCoords[i].position(0);
		}
		textures = ids;
	}

	/**
	 * a, the lines of a grid of n parts that lie between a and b, and b.
	 */
	private static double[] cuts(double a, double b, int n) {
		int first = (int) Math.floor(a * n + 1e-6) + 1, last = (int) Math.ceil(b * n - 1e-6) - 1;
		double[] cuts = new double[last - first + 3];
		cuts[0] = a;
		for (int k = first; k <= last; k++) {
			cuts[k - first + 1] = (double) k / n;
		}
		cuts[cuts.length - 1] = b;
		return cuts;
	}

	private static FloatBuffer buffer(int floats) {
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
