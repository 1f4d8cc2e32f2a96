// Stand-in for Umeng's analytics SDK (com.mobclick.android.MobclickAgent): records nothing.
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
