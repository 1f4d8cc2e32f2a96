/*
 * Drives the register, login and forgotten-password screens against the running server, and checks
 * how HTTP failures reach the user. Each test takes a fresh e-mail from newEmail so tests share no
 * accounts. Wherever a screen hands work to a background task, the test polls with waitUntil. The
 * failure test points the server property at a dead port and puts it back in a finally block, so
 * later tests still reach the server.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.DataAccessException;
import com.weltaria.easypano.net.HttpChannel;
import com.weltaria.easypano.net.IHttpChannel;
import com.weltaria.easypano.net.IMemoryChannel;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountJobsTest extends AppTestCase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills every field of the register form, with the password fixed to secret1 and only the
	 * e-mail and confirmation varied, then presses register.
	 */
	private static void submit(RegisterActivity a, String email, String confirm) {
		type(a, R.id.reg_account, email);
		type(a, R.id.reg_password, "secret1");
		type(a, R.id.reg_confirm_password, confirm);
		type(a, R.id.reg_nickname, "Reg");
		a.registerButton.performClick();
	}

	/**
	 * Message of the most recent alert dialog; the form checks report through alerts, while the
	 * server's answers come as toasts.
	 */
	private static String alertText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void registerChecksTheFormThenRegistersAnEmailOnce() throws Exception {
		final RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
		String email = newEmail();
		// A bad e-mail is reported first; then a mismatched confirmation is tried with an
		// otherwise valid form.
		submit(a, "not-an-email", "secret1");
		assertEquals(a.getString(R.string.Email_Format_Error), alertText());
		submit(a, email, "secret2");
		assertEquals(a.getString(R.string.Password_Confirmation_Error), alertText());
		submit(a, email, "secret1");
		// Registration runs in the background, so the test polls until the activation info shows.
		waitUntil(() -> a.activeInfo.getVisibility() == View.VISIBLE);
		assertEquals("Success", ShadowToast.getTextOfLatestToast());
		submit(a, email, "secret1");
		// the button comes back after the toast, in a later post from the same task
		waitUntil(() -> a.registerButton.isEnabled());
		assertEquals("The e-mail is already registered!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void loginFillsTheRememberedAccountAndKeepsTheUser() throws Exception {
		String email = newEmail();
		register(email, "secret1", "Lin");
		// A remembered account with a wrong password: the screen must fill in the account, and the
		// first login must fail.
		RuntimeEnvironment.getApplication().getSharedPreferences("JT_EASYPANO_LOGIN", 0).edit()
				.putString("account", email).putString("password", "wrong1").commit();
		// Cleared so that the non-null check below shows this login set the key.
		HttpChannel.USERKEY_VALUE = null;
		final LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		EditText password = (EditText) a.findViewById(R.id.login_password);
		assertEquals(email, ((EditText) a.findViewById(R.id.login_account)).getText().toString());
		a.loginButton.performClick();
		waitUntil(() -> a.getString(R.string.email_password_error).equals(ShadowToast.getTextOfLatestToast()));
		password.setText("secret1");
		a.loginButton.performClick();
		// A good login finishes the screen; afterwards only the account is remembered, not the
		// password.
		waitUntil(a::isFinishing);
		SharedPreferences login = RuntimeEnvironment.getApplication().getSharedPreferences("JT_EASYPANO_LOGIN", 0);
		assertEquals(email, login.getString("account", null));
		assertFalse(login.contains("password"));
		User user = (User) inject(IMemoryChannel.class).get("CUR_USER");
		assertEquals("Lin", user.getNickName());
		assertNotNull(HttpChannel.USERKEY_VALUE);
		// the kept key lets calls act for the user
		assertTrue(inject(IAccountService.class).getAccount(user.getAccountId(), user.getAccountId()).isSuccess());
	}

	@Test
	public void forgotPasswordShowsTheServerPage() throws Exception {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.forgotPassword).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ForgotPasswordActivity.class.getName(), next.getComponent().getClassName());
		ForgotPasswordActivity page = Robolectric.buildActivity(ForgotPasswordActivity.class, next).setup().get();
		String url = shadowOf((WebView) page.findViewById(R.id.wv)).getLastLoadedUrl();
		// The page is server() plus "/ForgotPassword", so it follows the property that AppTestCase
		// sets.
		assertEquals(System.getProperty(HttpChannel.SERVER_PROPERTY) + "/ForgotPassword", url);
		String email = newEmail();
		register(email, "secret1", "Fay");
		// Fetched straight from the server, with the new account in the query, to show that the
		// page answers for a registered e-mail.
		URL answer = new URL(url + "?account=" + URLEncoder.encode(email, "UTF-8"));
		assertTrue(new Scanner(answer.openStream(), "UTF-8").useDelimiter("\\A").next().contains("is registered"));
		page.findViewById(R.id.back).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void errorStatusIsServerErrorAndDeadServerShowsConnectFail() throws Exception {
		try {
			// An error status from the server comes back from send() as EXCEPTION_SERVER.
			inject(IHttpChannel.class).get("files/none.jpg", null);
			fail();
		} catch (DataAccessException e) {
			assertEquals(DataAccessException.EXCEPTION_SERVER, e.getStatusCode());
		}
		final LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
		final IAccountService accounts = inject(IAccountService.class);
		String server = System.getProperty(HttpChannel.SERVER_PROPERTY);
		// Port 0 lets the system pick a free loopback port; closing the socket at once leaves that
		// port with no listener.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// server() reads the property on each call, so the login below fails with an IO error,
		// which the task shows as the ConnectFail toast.
		System.setProperty(HttpChannel.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
		try {
			new NetworkWeakAsyncTask<Object, Void, Void, CommonActivity>(a) {
				protected Void doTask(CommonActivity target, Object... params) {
					accounts.login("nobody@example.com", "secret1");
					return null;
				}
			}.execute();
			waitUntil(() -> a.getString(R.string.ConnectFail).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored even on failure, since the property is process-wide and later tests need
			// the real server.
			System.setProperty(HttpChannel.SERVER_PROPERTY, server);
		}
	}

}
