package com.weltaria.easypano.gl;

/**
 * Hears how a body's picture loads. compled gets success false when no picture arrives.
 */
public interface IResourceLoadListener {

	void compled(IBody body, boolean success);

	void setLoadedSize(int size);

	void setTotalSize(int size);

	boolean isActive();
}
