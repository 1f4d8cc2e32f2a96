// Stand-in for the Facebook Android SDK (com.facebook.android.AsyncFacebookRunner), a sign-in and
// sharing service that can't be had here: without a session, every request fails.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** Sends requests for a Facebook session and reports to a listener. */
public class AsyncFacebookRunner {
	public AsyncFacebookRunner(Facebook facebook) {
	}

	/** Reports a FacebookError: there is no signed-in session. */
	public void request(String graphPath, Bundle parameters, String httpMethod,
			RequestListener listener, Object state) {
		listener.onFacebookError(new FacebookError("not signed in to Facebook"), state);
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
