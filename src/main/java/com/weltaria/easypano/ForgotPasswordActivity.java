/*
 * Opens the server's forgot-password page in a WebView under the back button that initBack sets
 * up, and reports each pause and resume to MobclickAgent.
 */
package com.weltaria.easypano;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weltaria.easypano.net.HttpChannel;
import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

/**
 * Shows the server's forgot-password page.
 */
public class ForgotPasswordActivity extends CommonActivity {
	@InjectView(R.id.wv)
	private WebView wv;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.forgot_password);
		initBack();
		// The page's links and form stay in this view.
		wv.setWebViewClient(new WebViewClient());
		// The address is whatever HttpChannel.server() returns with "/ForgotPassword" appended, so
		// this page follows the same server as the rest of the app.
		wv.loadUrl(HttpChannel.server() + "/ForgotPassword");
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
