package com.weltaria.easypano.gl;

import android.content.Context;

/**
 * A cube from a 6:1 or 1:6 strip of six square faces: front, right, back, left, up and down, each
 * upright as seen from the middle with the front ahead.
 */
public class CubeBody extends MeshBody {

	public CubeBody(Context context, String path) {
		super(null, path, 48, 48);
	}

	@Override
	void point(double u, double v, double cu, double cv, float[] p) {
		boolean row = imf.getWidth() > imf.getHeight();
		// The face is that of the cell's middle, so a cell on a face's edge stays on that face.
		int face = Math.min((int) ((row ? cu : cv) * 6), 5);
		float x = (float) (2 * (row ? u * 6 - face : u) - 1), y = (float) (1 - 2 * (row ? v : v * 6 - face));
		float[][] faces = { { x, y, -1 }, { 1, y, x }, { -x, y, 1 }, { -1, y, -x }, { x, 1, y }, { x, -1, -y } };
		System.arraycopy(faces[face], 0, p, 0, 3);
	}
}
