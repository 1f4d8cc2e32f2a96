/*
 * Drives the app's list screens under Robolectric against accounts and panoramas made through the
 * injected services, then checks what their rows show. Each test builds its data first with
 * signUp, upload and photo, and opens a screen with start or buildActivity. It finds an item's row
 * through row, which waits for the list to hold a map whose key matches and then lays the list out
 * so that the row has a child view. Pictures are checked through loaded, which tells a fetched
 * bitmap from a resource drawable by the resource id the shadow recorded. The last test calls
 * DynamicAdapter directly to check that a reused row view never shows a picture fetched for an
 * earlier position.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.FormFile;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.ICommentService;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.DynamicAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ListJobsTest extends AppTestCase {

	/**
	 * Gives the account a 64x32 head photo and returns the reply's "Photo" value, which the
	 * recycled-row test later uses as a row's picture address.
	 */
	private static String photo(User u) throws Exception {
		return inject(IAccountService.class).saveHeadImage(u.getAccountId(), new FormFile("", picture(64, 32), "PhotoData")).getData().getString("Photo");
	}

	/**
	 * The extras come as name/value pairs: even indexes hold names and odd indexes hold values, so
	 * start(X, "AccountID", 7, "isFollower", true) puts int 7 and boolean true.
	 */
	private static <T extends Activity> T start(Class<T> type, Object... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
			} else {
				// Any value that is not a Boolean is cast to Integer, so the activity must read it
				// with getIntExtra; a String value here would throw ClassCastException.
				intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
			}
		}
		// setup carries the activity through create, start and resume, so its lists are bound
		// before the test looks at them.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the row whose key holds the value, and gives its view as the list lays it out. */
	private static View row(final ListView list, final String key, final Object value) throws Exception {
		// A one-element array lets the lambda hand the found position back out.
		final int[] at = { -1 };
		waitUntil(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				// Matching uses equals on the boxed value, so an Integer id only matches an
				// Integer stored under that key; items that are not maps are passed over.
				if (item instanceof Map && value.equals(((Map) item).get(key))) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		// The 9000-pixel height makes the list build child views for rows far down, so getChildAt
		// can reach the row; child indexes count from the first visible position, hence the
		// subtraction below.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(9000, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 9000);
		return list.getChildAt(at[0] - list.getFirstVisiblePosition());
	}

	private static int resId(ImageView iv) {
		// The shadow drawable records the resource it was inflated from; a drawable built from a
		// bitmap records none, which loaded reads as zero or less.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	/** The view shows a picture that was loaded, not a drawable resource. */
	private static boolean loaded(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable && resId(iv) <= 0;
	}

	private static void waitPicture(View row, int id) throws Exception {
		// The image view is looked up once and waited on, so the row must already be laid out when
		// this is called.
		final ImageView iv = (ImageView) row.findViewById(id);
		waitUntil(() -> loaded(iv));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void subscriptionShowsFollowedPanoramasAndReloadsAfterAFollowChange() throws Exception {
		// a gets a head photo and a panorama and b follows a; the row for that panorama must name
		// Feeder and fill both its panorama and head pictures.
		User a = signUp("Feeder");
		photo(a);
		int pano = upload(a, picture(64, 32));
		User b = signUp("Reader");
		inject(IAccountService.class).follow(true, b.getAccountId(), a.getAccountId());
		ActivityController<SubscriptionActivity> c = Robolectric.buildActivity(SubscriptionActivity.class).setup();
		final ListView list = (ListView) c.get().findViewById(R.id.sub_panoList);
		View row = row(list, "PanoID", pano);
		assertEquals("Feeder", text(row, R.id.sub_pano_author));
		waitPicture(row, R.id.sub_pano);
		waitPicture(row, R.id.sub_user_head);
		inject(IAccountService.class).follow(false, b.getAccountId(), a.getAccountId());
		// Marking the user status changed before pausing and resuming is what makes the resume
		// reload; after the unfollow the list must shrink to its header views.
		c.get().setUserStatusChanged(true);
		c.pause().resume();
		waitUntil(() -> list.getCount() == list.getHeaderViewsCount());
	}

	@Test
	public void topUploadersListsAccountsByPanoramasAndOpensOne() throws Exception {
		User a = signUp("Uploader");
		photo(a);
		// Three uploads make the row's photo count read "3".
		for (int i = 0; i < 3; i++) {
			upload(a, picture(64, 32));
		}
		PeopleActivity p = start(PeopleActivity.class);
		ListView list = (ListView) p.findViewById(R.id.people_list);
		View row = row(list, "AccountID", a.getAccountId());
		assertEquals("Uploader", text(row, R.id.nickname));
		assertEquals("3", text(row, R.id.photos));
		waitPicture(row, R.id.head);
		// Clicking the row at its own position must start UserInfoActivity carrying the clicked
		// account's id as "AccountID".
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent next = shadowOf(p).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals((int) a.getAccountId(), next.getIntExtra("AccountID", 0));
		// clear empties the rows, leaving only header views in the count.
		p.clear();
		assertEquals(list.getHeaderViewsCount(), list.getCount());
	}

	@Test
	public void panoramaListsShowAllOneAccountsAndFavourites() throws Exception {
		User a = signUp("Owner");
		int pano = upload(a, picture(64, 32));
		int later = upload(a, picture(64, 32));
		User b = signUp("Fan");
		inject(IPanoService.class).recommendPano(b.getAccountId(), a.getAccountId(), pano);
		inject(IPanoService.class).collectPano(b.getAccountId(), pano, true);
		// PANOLIST_TYPE runs 1 to 3 with the same AccountID; each list must show the panorama with
		// a favourite count of "1", from b's single collect.
		for (int type = 1; type <= 3; type++) {
			PanoListActivity l = start(PanoListActivity.class, "PANOLIST_TYPE", type, "AccountID", a.getAccountId());
			ListView list = (ListView) l.findViewById(R.id.pano_list);
			View row = row(list, "PanoID", pano);
			assertEquals("1", text(row, R.id.pano_collect));
			waitPicture(row, R.id.pano);
		}
		// Sorted as asked and printed whole; then taken off the favourites.
		IPanoService panos = inject(IPanoService.class);
		// Page 1 of size 10 sorted by PanoID ascending; the assertion expects the first upload in
		// first place, and the printed result must also contain the later upload's id.
		IResult oldestFirst = panos.getPanosByAccount(null, a.getAccountId(), 10, 1, "PanoID", "asc");
		assertEquals(pano, (int) ((JsonListResult) oldestFirst.getData()).get(0).getInt("PanoID"));
		assertTrue(oldestFirst.toString().contains("\"PanoID\":" + later));
		// Passing false removes the favourite, so b's favourites page must come back empty.
		panos.collectPano(b.getAccountId(), pano, false);
		assertTrue(((JsonListResult) panos.getCollectPanos(b.getAccountId(), 10, 1, null, null).getData()).getChilds().isEmpty());
		// Lists of the same name under two objects stay apart.
		JsonResult nested = new JsonResult(new JSONObject("{\"a\":{\"list\":[1]},\"b\":{\"list\":[2,3]}}"));
		// getList follows a dotted path: "a.list" must give one child and "b.list" two, so a
		// lookup by the last segment alone would mix the two lists.
		assertEquals(1, nested.getList("a.list").getChilds().size());
		assertEquals(2, nested.getList("b.list").getChilds().size());
	}

	@Test
	public void searchFindsPeopleByNickname() throws Exception {
		// The nanoTime suffix keeps the nickname unique, so the search finds only this account.
		String nick = "Seek" + System.nanoTime();
		User a = signUp(nick);
		SearchActivity s = start(SearchActivity.class);
		((EditText) s.findViewById(R.id.search_text)).setText(nick);
		s.findViewById(R.id.search_btn).performClick();
		View row = row((ListView) s.findViewById(R.id.people_list), "AccountID", a.getAccountId());
		assertEquals(nick, text(row, R.id.nickname));
		// No photo: the row shows the head drawable that the task put in its place.
		assertEquals(R.drawable.head, resId((ImageView) row.findViewById(R.id.head)));
	}

	@Test
	public void userPageShowsCountsPanoramasAndFollows() throws Exception {
		User a = signUp("Host");
		int pano = upload(a, picture(64, 32));
		User b = signUp("Guest");
		final UserInfoActivity u = start(UserInfoActivity.class, "AccountID", a.getAccountId());
		// The page fills in after it loads, so the test waits for the photo count "1" before
		// reading the nickname and the followers count "0".
		waitUntil(() -> "1".equals(u.photosText.getText().toString()));
		assertEquals("Host", u.nicknameText.getText().toString());
		assertEquals("0", u.followersText.getText().toString());
		waitPicture(row((ListView) u.findViewById(R.id.pano_list), "PanoID", pano), R.id.pano);
		// The first click follows and the second unfollows; after each the button must read
		// UnFollow or Follow, and getAccount(b, a) must report IsFollowing as the click left it.
		for (final boolean follow : new boolean[] { true, false }) {
			u.followingButton.performClick();
			waitUntil(() -> u.getString(follow ? R.string.UnFollow : R.string.Follow).equals(u.followingButton.getText().toString()));
			assertEquals(follow, inject(IAccountService.class).getAccount(b.getAccountId(), a.getAccountId()).getData().getBoolean("IsFollowing"));
		}
	}

	@Test
	public void followingsListTogglesAFollow() throws Exception {
		User c = signUp("Followed");
		photo(c);
		User a = signUp("Follower");
		inject(IAccountService.class).follow(true, a.getAccountId(), c.getAccountId());
		// With c's id and isFollower true the list must hold a; with a's id and isFollower false
		// it must hold c.
		FolloweringActivity f = start(FolloweringActivity.class, "byAccountId", c.getAccountId(), "isFollower", true);
		row((ListView) f.findViewById(R.id.followering_list), "AccountID", a.getAccountId());
		f = start(FolloweringActivity.class, "byAccountId", a.getAccountId(), "isFollower", false);
		View row = row((ListView) f.findViewById(R.id.followering_list), "AccountID", c.getAccountId());
		waitPicture(row, R.id.head);
		final TextView button = (TextView) row.findViewById(R.id.following_action);
		final String followText = f.getString(R.string.Follow);
		// Clicking the row's action must turn its text to Follow and leave a's followings page
		// empty.
		button.performClick();
		waitUntil(() -> followText.equals(button.getText().toString()));
		assertTrue(((JsonListResult) inject(IAccountService.class).getFollowings(a.getAccountId(), a.getAccountId(), 15, 1).getData()).getChilds().isEmpty());
	}

	@Test
	public void commentsListShowsAPanoramasComments() throws Exception {
		User a = signUp("Critic");
		int pano = upload(a, picture(64, 32));
		// The comment is added by the panorama's own owner, so the row's nickname must be Critic.
		inject(ICommentService.class).addComment(a.getAccountId(), a.getAccountId(), pano, "Fine view");
		CommentListActivity l = start(CommentListActivity.class, "PanoID", pano);
		View row = row((ListView) l.findViewById(R.id.comment_list), "CommentDetail", "Fine view");
		assertEquals("Critic", text(row, R.id.nickname));
		assertEquals("Fine view", text(row, R.id.comment_detail));
		// an afternoon time of this year keeps its hour
		assertEquals("05-01 15:30", l.convertTime(Calendar.getInstance().get(Calendar.YEAR) + "-05-01 15:30:00"));
	}

	@Test
	public void recycledRowShowsOnlyItsOwnPicture() throws Exception {
		String url = photo(signUp("Pictured"));
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Three rows: a fetched picture address, a drawable resource id and null, all under
		// "Photo".
		rows.add(Collections.<String, Object> singletonMap("Photo", url));
		rows.add(Collections.<String, Object> singletonMap("Photo", R.drawable.head));
		rows.add(Collections.<String, Object> singletonMap("Photo", null));
		Context ctx = RuntimeEnvironment.getApplication();
		ListView parent = new ListView(ctx);
		DynamicAdapter adapter = new DynamicAdapter(ctx, rows, R.layout.people_items, new String[] { "Photo" }, new int[] { R.id.head }, parent);
		// A null convertView inflates a new row; passing v back in later reuses that same view.
		View v = adapter.getView(0, null, parent);
		final ImageView iv = (ImageView) v.findViewById(R.id.head);
		waitUntil(() -> loaded(iv));
		// Binding the null-photo row into the reused view must leave no drawable.
		adapter.getView(2, v, parent);
		assertNull(iv.getDrawable());
		// Row 0's picture arrives after the view has moved on to row 1.
		adapter.getView(0, v, parent);
		// Row 0's fetch starts and row 1 then binds the resource drawable to the same view; a late
		// arrival for row 0 must not replace it.
		adapter.getView(1, v, parent);
		// A fresh view for row 0 waits for its picture, so row 0's fetch is finished before iv is
		// checked.
		waitPicture(adapter.getView(0, null, parent), R.id.head);
		assertEquals(R.drawable.head, resId(iv));
	}
}
