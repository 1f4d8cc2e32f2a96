package com.weltaria.easypano.gl;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A panorama body drawn by RenderView from inside, after RenderView has applied pan, tilt and the
 * field of view.
 */
public interface IBody {

	void loadResource(IResourceLoadListener listener);

	void onCreated(GL10 gl, EGLConfig config);

	void render(GL10 gl);

	void destroy();
}
