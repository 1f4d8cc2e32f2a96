package com.weltaria.easypano.gl;

import android.content.Context;

/**
 * A sphere for a 2:1 picture: its width goes once round, its height from straight up to straight
 * down.
 */
public class SphereBody extends MeshBody {

	public SphereBody(RenderView view, Context context, String path) {
		super(view, path, 48, 24);
	}

	@Override
	void point(double u, double v, double cu, double cv, float[] p) {
		double pan = u * 2 * Math.PI, tilt = (0.5 - v) * Math.PI;
		p[0] = (float) (Math.cos(tilt) * Math.sin(pan));
		p[1] = (float) Math.sin(tilt);
		p[2] = (float) (-Math.cos(tilt) * Math.cos(pan));
	}
}
