/*
 * Runs whole screens under Robolectric against the server that AppTestCase starts, mostly after
 * signUp has made a fresh user current and set the user key. Screens that load in the background
 * are checked with waitUntil, which idles the main looper until the condition holds or 15 seconds
 * pass. Results of activities started for a result are passed back by hand with receiveResult.
 * Where a test needs a parent or a recreated screen, it builds the screen through an
 * ActivityController.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.HttpChannel;
import com.weltaria.easypano.net.IMemoryChannel;
import com.weltaria.easypano.net.MemoryChannel;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.CameraView;
import com.weltaria.easypano.view.ICameraListener;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, the profile, the doing screen, a panorama's details and the kept user. */
public class AppJobsTest extends AppTestCase {

	@Test
	public void launcherShowsThreeTabsAndSwitches() {
		// The home tab is current at start. Radio button 2 picks the profile tab and radio button
		// 1 the post tab, whose content is an intent for PostPanoramaActivity.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost host = main.getTabHost();
		assertEquals("home_tab", host.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		assertEquals("profile_tab", host.getCurrentTabTag());
		((RadioButton) main.findViewById(R.id.radio_button1)).setChecked(true);
		assertEquals("post_tab", host.getCurrentTabTag());
		assertEquals(PostPanoramaActivity.class.getName(),
				shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent().getComponent().getClassName());
	}

	@Test
	public void profileShowsOwnCountsAndOpensOwnLists() throws Exception {
		// One upload gives the photo count of 1 that the test waits for; followers stay at 0 for a
		// new account.
		final User me = signUp("Ann");
		upload(me, picture(64, 32));
		final ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
		// Counts load in the background, so the test polls for them before reading the other
		// fields.
		waitUntil(() -> "1".equals(text(profile, R.id.photos)));
		assertEquals("Ann", text(profile, R.id.nickname));
		assertEquals("0", text(profile, R.id.followers));

		profile.findViewById(R.id.pano_count).performClick();
		Intent own = shadowOf(profile).getNextStartedActivity();
		assertEquals(PanoListActivity.class.getName(), own.getComponent().getClassName());
		// The own list is asked for with PANOLIST_TYPE 2.
		assertEquals(2, own.getIntExtra("PANOLIST_TYPE", 0));
		profile.findViewById(R.id.follower).performClick();
		Intent followers = shadowOf(profile).getNextStartedActivity();
		// The followers list gets the user's own id and isFollower true.
		assertEquals(me.getAccountId().intValue(), followers.getIntExtra("byAccountId", 0));
		assertTrue(followers.getBooleanExtra("isFollower", false));

		// invite is pressed again before each choice, once for e-mail and once for SMS.
		profile.findViewById(R.id.invite).performClick();
		profile.findViewById(R.id.email).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(profile).getNextStartedActivity().getAction());
		profile.findViewById(R.id.invite).performClick();
		profile.findViewById(R.id.sms).performClick();
		assertEquals(SmsActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutAndLeaveForgetTheUser() {
		signUp("Bob");
		ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
		// Logging out starts IndexActivity and removes CUR_USER from the memory channel.
		profile.findViewById(R.id.logout).performClick();
		assertEquals(IndexActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		assertNull(inject(IMemoryChannel.class).get("CUR_USER"));

		signUp("Bob");
		ActivityController<ProfileActivity> tab = Robolectric.buildActivity(ProfileActivity.class);
		// The parent is set before setup, so the profile is built as a tab of MainActivity.
		shadowOf(tab.get()).setParent(Robolectric.setupActivity(MainActivity.class));
		ProfileActivity leaving = tab.setup().get();
		// Back raises a dialog; after its positive button is pressed, the main looper is idled so
		// work posted by the click runs before the checks.
		leaving.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(leaving.isFinishing());
		assertNull(inject(IMemoryChannel.class).get("CUR_USER"));
	}

	@Test
	public void profileEditTakesTextAndCameraPhotoAndSaves() throws Exception {
		User me = signUp("Fay");
		final ProfileEditActivity edit = Robolectric.setupActivity(ProfileEditActivity.class);
		// The name is edited in TextEditActivity, started for a result. Robolectric does not
		// deliver that result, so the test hands the result code and intent back through
		// receiveResult.
		edit.findViewById(R.id.profile_username).performClick();
		IntentForResult name = shadowOf(edit).getNextStartedActivityForResult();
		TextEditActivity text = Robolectric.buildActivity(TextEditActivity.class, name.intent).setup().get();
		((EditText) text.findViewById(R.id.edit)).setText("Faye");
		text.findViewById(R.id.done).performClick();
		shadowOf(edit).receiveResult(name.intent, shadowOf(text).getResultCode(), shadowOf(text).getResultIntent());
		assertEquals("Faye", text(edit, R.id.nickname));

		edit.findViewById(R.id.profile_head).performClick();
		edit.findViewById(R.id.camera).performClick();
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// The camera answer is built by hand: RESULT_OK with the bitmap under the "data" extra.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		final ImageView head = (ImageView) edit.findViewById(R.id.head);
		// a cancelled album pick keeps the camera photo
		edit.findViewById(R.id.profile_head).performClick();
		edit.findViewById(R.id.alburm).performClick();
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(photo, ((BitmapDrawable) head.getDrawable()).getBitmap());
		// a failed save leaves the shown photo whole, and the next save sends it
		String key = HttpChannel.USERKEY_VALUE;
		// A key the server does not accept makes the first save fail.
		HttpChannel.USERKEY_VALUE = "expired";
		edit.findViewById(R.id.done).performClick();
		final AtomicBoolean tried = new AtomicBoolean();
		// A task on AsyncTask's serial executor runs only after the tasks queued there before it,
		// so once the marker has run, a save queued there has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> tried.set(true));
		waitUntil(tried::get);
		// The failed save must not recycle the bitmap still on screen.
		assertFalse(photo.isRecycled());
		HttpChannel.USERKEY_VALUE = key;
		edit.findViewById(R.id.done).performClick();
		waitUntil(() -> edit.isFinishing());
		// Read back from the server to show that the new name and a photo were both stored.
		JsonResult saved = inject(IAccountService.class).getAccount(me.getAccountId(), me.getAccountId()).getData();
		assertEquals("Faye", saved.getString("NickName"));
		assertNotNull(saved.getString("Photo"));
	}

	@Test
	public void cameraViewTakesOnePictureASecondWithoutHoldingTheScreen() {
		CameraView view = new CameraView(RuntimeEnvironment.getApplication());
		final int[] pictures = new int[1];
		view.setCameraListener(new ICameraListener() {
			public void onPictureTaken(Bitmap b, Camera camera) {
				pictures[0]++;
			}
		});
		// The surface callbacks are called by hand, in the order the system calls them.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, 640, 480);
		long tapped = SystemClock.uptimeMillis();
		view.performClick();
		// Robolectric's uptime clock moves only when time is advanced, so an unchanged value shows
		// the click did not wait on the clock.
		assertEquals(tapped, SystemClock.uptimeMillis());
		int taken = pictures[0];
		assertTrue(taken > 0);
		// A second click at the same instant adds no picture; after the looper is advanced by one
		// second, a click takes another.
		view.performClick();
		assertEquals(taken, pictures[0]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		view.performClick();
		assertTrue(pictures[0] > taken);
		view.surfaceDestroyed(view.getHolder());
	}

	/** Finishes the doing screen from the background, as a caller's work would. */
	public static class Finish implements ICallback {
		/**
		 * Called with DoingActivity as the context; finishing it is what the test waits for.
		 */
		public void call(Context context) {
			((DoingActivity) context).finish();
		}
	}

	@Test
	public void doingRunsTheCallbackInTheBackground() throws Exception {
		LoginActivity caller = Robolectric.setupActivity(LoginActivity.class);
		// doing starts DoingActivity with the callback and the text; the test builds that screen
		// from the started intent.
		caller.doing(new Finish(), "Saving");
		Intent intent = shadowOf(caller).getNextStartedActivity();
		ActivityController<DoingActivity> c = Robolectric.buildActivity(DoingActivity.class, intent).setup();
		final DoingActivity doing = c.get();
		assertEquals("Saving", text(doing, R.id.doing_text));
		waitUntil(() -> doing.isFinishing());
		// a screen made again, as on a turn, still has its callback
		final DoingActivity again = c.recreate().get();
		waitUntil(() -> again.isFinishing());
	}

	@Test
	public void panoDetailsRecommendOnceAndComment() throws Exception {
		User author = signUp("Cid");
		// Signing up Dee after Cid's upload makes Dee the current user, so the recommend and the
		// comment come from another account.
		Integer panoId = upload(author, picture(64, 32), "PanoDetail", "Harbour");
		signUp("Dee");
		Intent intent = new Intent().putExtra("PanoID", panoId).putExtra("AccountID", author.getAccountId());
		final PanoInfoActivity info = Robolectric.buildActivity(PanoInfoActivity.class, intent).setup().get();
		// The title field shows the author's nickname once the details load.
		waitUntil(() -> "Cid".equals(text(info, R.id.pano_title)));
		assertEquals("Harbour", text(info, R.id.pano_descr));

		info.recommendButton.performClick();
		final String success = info.getString(R.string.RecommendSuccess);
		waitUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// A second recommend by the same user is refused with the recommended message.
		info.recommendButton.performClick();
		final String again = info.getString(R.string.recommended);
		waitUntil(() -> again.equals(ShadowToast.getTextOfLatestToast()));

		info.commentButton.performClick();
		final CommentActivity comment = Robolectric
				.buildActivity(CommentActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		((EditText) comment.findViewById(R.id.comment_content)).setText("Lovely");
		comment.findViewById(R.id.done).performClick();
		waitUntil(() -> comment.isFinishing());
		// Opened with the same PanoID and AccountID intent, and polled until the new comment
		// arrives.
		final CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
		waitUntil(() -> list.listData.size() == 1);
		assertEquals("Lovely", list.listData.get(0).get("CommentDetail"));
	}

	@Test
	public void loggedInUserSurvivesARestart() {
		User me = signUp("Eve");
		me.setIntro("Hello");
		// The user is kept twice, the second time with intro cleared, so the later put must
		// overwrite what the first wrote.
		inject(IMemoryChannel.class).put("CUR_USER", me);
		me.setIntro(null);
		inject(IMemoryChannel.class).put("CUR_USER", me);
		// A new MemoryChannel over the same DATA_CACHE preferences reads what a restarted app
		// would.
		IMemoryChannel afterRestart = new MemoryChannel(
				RuntimeEnvironment.getApplication().getSharedPreferences("DATA_CACHE", 0));
		User kept = (User) afterRestart.get("CUR_USER");
		assertEquals(me.getAccountId(), kept.getAccountId());
		assertEquals("Eve", kept.getNickName());
		// A cleared field comes back cleared, not as what was kept before.
		assertNull(kept.getIntro());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

}
