// Stand-in for the Facebook Android SDK (com.facebook.android.FacebookError): Facebook refused a
// request.
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
