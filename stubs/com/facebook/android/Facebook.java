// Stand-in for the Facebook Android SDK (com.facebook.android.Facebook), a sign-in and sharing
// service that can't be had here: no one can sign in, so every sign-in reports an error.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

/** A Facebook application's session. */
public class Facebook {
	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Reports to the listener that signing in is not available. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available for " + appId));
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
