// Stand-in for the Facebook Android SDK (com.facebook.android.DialogError): a sign-in dialog failed.
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
