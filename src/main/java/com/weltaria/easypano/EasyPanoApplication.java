/*
 * Sets up injection for the app. It registers one EasyPanoModule built on the DATA_CACHE
 * preferences and gives ImageLoader a static reference to the application.
 */
package com.weltaria.easypano;

import android.content.SharedPreferences;

import com.google.inject.Module;
import com.weltaria.easypano.net.ImageLoader;

import java.util.List;

import roboguice.application.RoboApplication;

public class EasyPanoApplication extends RoboApplication {

	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	private static final int CWJ_HEAP_SIZE = 24 * 1024 * 1024;

	private EasyPanoModule module;

	@Override
	protected void addApplicationModules(List<Module> modules) {

		// These preferences back the MemoryChannel built by the module.
		SharedPreferences sp = getSharedPreferences("DATA_CACHE", MODE_PRIVATE);

		module = new EasyPanoModule(sp);
		modules.add(module);

		// ImageLoader's static application field is filled during module registration, next to the
		// httpChannel the module assigns to it.
		ImageLoader.application = this;

	}

	public EasyPanoModule getModule() {
		return module;
	}

	public void setModule(EasyPanoModule module) {
		this.module = module;
	}

}
