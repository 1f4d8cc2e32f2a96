package com.weltaria.easypano.gl;

import android.content.Context;

/**
 * A cylinder of radius 1: the picture's width goes once round, and its height keeps the picture's
 * proportions.
 */
public class CylinderBody extends MeshBody {

	public CylinderBody(RenderView view, Context context, String path) {
		super(view, path, 48, 1);
	}

	@Override
	void point(double u, double v, double cu, double cv, float[] p) {
		double pan = u * 2 * Math.PI;
		p[0] = (float) Math.sin(pan);
		p[1] = (float) ((0.5 - v) * 2 * Math.PI * imf.getHeight() / imf.getWidth());
		p[2] = (float) -Math.cos(pan);
	}
}
