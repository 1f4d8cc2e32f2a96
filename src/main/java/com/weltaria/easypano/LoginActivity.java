/*
 * Shows the sign-in form, prefilled from the "JT_EASYPANO_LOGIN" preferences, and runs the login
 * request through LoginTask. Tapping the login button saves the account, disables the button and
 * shows the progress bar. LoginTask then calls the account service and, through the activity's
 * handler, restores the button and hides the bar, whether the call returns or throws. On success
 * it stores the user key in HttpChannel and the User under "CUR_USER", then closes the activity;
 * otherwise it shows the server message.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.HttpChannel;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

public class LoginActivity extends CommonActivity {

	private final static String LOGIN_MESSAGE = "LOGIN_MESSAGE";
	@InjectView(R.id.login_account)
	private EditText accountEdit;
	@InjectView(R.id.login_password)
	private EditText passwordEdit;
	@InjectView(R.id.login)
	Button loginButton;
	@InjectView(R.id.forgotPassword)
	private TextView forgotPass;
	@InjectView(R.id.progress)
	ProgressBar progress;
	@Inject
	private IAccountService accountService;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.login);
		ButtonOnClickListener boc = new ButtonOnClickListener();
		loginButton.setOnClickListener(boc);
		forgotPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this,
						ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});
		SharedPreferences sp = getSharedPreferences("JT_EASYPANO_LOGIN",
				MODE_PRIVATE);
		String account = sp.getString("account", "");
		// Each login tap writes back only the account and removes the password key, so the
		// password field starts empty unless that key is set some other way.
		String password = sp.getString("password", "");
		accountEdit.setText(account);
		passwordEdit.setText(password);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private class ButtonOnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			if (v == loginButton) {
				progress.setVisibility(View.VISIBLE);
				String account = accountEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				SharedPreferences sp = getSharedPreferences("JT_EASYPANO_LOGIN",
						MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("account", account);
				editor.remove("password");
				editor.commit();
				// The button stays disabled until LoginTask restores it, which blocks a second
				// request while one is running.
				loginButton.setEnabled(false);
				new LoginTask(LoginActivity.this).execute(account, password);
			}
		}
	}
	static class LoginTask extends
			NetworkWeakAsyncTask<Object, Void, Void, LoginActivity> {
		public LoginTask(LoginActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final LoginActivity target, Object... params) {
			String account = (String) params[0];
			String password = (String) params[1];
			final IResult result = target.accountService.login(account,
					password);
			// View changes are posted to the activity's handler instead of being made here. This
			// happens before the result is checked, so the form is re-enabled on success and
			// failure alike.
			target.handler.post(new Runnable() {
				public void run() {
					target.loginButton.setEnabled(true);
					target.progress.setVisibility(View.INVISIBLE);
				}
			});
			if (result.isSuccess()) {
				User user = result.getData().to(User.class);
				String userKey = result.getData().getString("UserKey");
				// The key is kept in a static field of HttpChannel, so it is visible to every
				// later request that reads it there.
				HttpChannel.USERKEY_VALUE = userKey;
				target.putMemory("CUR_USER", user);
				target.finish();
			} else {
				String message = result.getMessage();
				// Only this exact server text is replaced by the localized email/password error;
				// any other message is shown as received.
				if (message.equals("MemberID or password error!")) {
					message = target.getResources().getString(R.string.email_password_error);
				}
				target.toast(message);
			}
			return null;
		}

		@Override
		protected void handleException(final Exception e, final LoginActivity target) {
			target.handler.post(new Runnable() {
				public void run() {
					target.loginButton.setEnabled(true);
					target.progress.setVisibility(View.INVISIBLE);
				}
			});
		}
	}
}
