package com.weltaria.easypano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.net.HttpChannel;
import com.weltaria.easypano.net.IMemoryChannel;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import roboguice.application.RoboApplication;

/**
 * Runs the app under Robolectric against the media server stand-in on this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	private static final AtomicInteger accounts = new AtomicInteger();

	static {
		System.setProperty(HttpChannel.SERVER_PROPERTY, MediaServer.start(0).getUrl());
	}

	/** ImageLoader keeps its pictures and panoramas on external storage. */
	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	protected static <T> T inject(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		return ((RoboApplication) app).getInjector().getInstance(type);
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** A new e-mail for each account that a test registers. */
	protected static String newEmail() {
		return "user" + System.nanoTime() + "_" + accounts.incrementAndGet() + "@example.com";
	}

	protected static IResult register(String email, String password, String nickName) {
		Map<String, String> account = new HashMap<String, String>();
		account.put("account", email);
		account.put("password", password);
		account.put("nickname", nickName);
		return inject(IAccountService.class).register(account);
	}

	/** Registers an account and logs in as LoginActivity does: user key and current user kept. */
	protected static User signUp(String nickName) {
		String email = newEmail();
		register(email, "secret1", nickName);
		IResult result = inject(IAccountService.class).login(email, "secret1");
		User user = result.getData().to(User.class);
		HttpChannel.USERKEY_VALUE = result.getData().getString("UserKey");
		inject(IMemoryChannel.class).put("CUR_USER", user);
		return user;
	}

	/** A plain JPEG picture of that size. */
	protected static byte[] picture(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** Uploads a picture as PostActivity does, with the given field name and value pairs. */
	protected static Integer upload(User user, byte[] picture, String... fields) {
		Map<String, String> text = new HashMap<String, String>();
		text.put("PanoName", "pano");
		text.put("DoAccountId", user.getAccountId().toString());
		for (int i = 0; i < fields.length; i += 2) {
			text.put(fields[i], fields[i + 1]);
		}
		return inject(IPanoService.class).uploadPano(text, new FormFile("", picture, "PanoData")).getData()
				.getInt("PanoID");
	}

}
