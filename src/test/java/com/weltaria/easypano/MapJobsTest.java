/*
 * Checks the map screens: place search, panorama markers, location updates and picking a profile
 * location. The Places shadow makes both of Geocoder's lookups return one static list, which each
 * test fills before the activity asks. Tests upload panoramas with GisY and GisX coordinates,
 * search for a place, pick it from the results and then inspect the PanoLocationOverlay markers
 * that appear once the map is drawn. Another test checks location listeners across pause and
 * resume, and the last picks a point on LocationMapActivity and reads back the saved account.
 */
package com.weltaria.easypano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.PanoLocationOverlay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

/** Jobs 11 (the map, its markers and place search) and 6 (a profile's location from the map). */
@Config(shadows = MapJobsTest.Places.class)
public class MapJobsTest extends AppTestCase {

	/** Geocoder answering with the places that a test sets. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static, so it is shared by every test in the class; the query name, coordinates and max
		 * count are ignored.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return found;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			return found;
		}
	}

	private static Address place(String line, String country, String locality, String subLocality) {
		// Every address gets the same coordinates, 61.2181 and -149.9003, the place of the first
		// uploaded panorama.
		Address a = new Address(Locale.US);
		a.setAddressLine(0, line);
		a.setCountryName(country);
		a.setLocality(locality);
		a.setSubLocality(subLocality);
		a.setLatitude(61.2181);
		a.setLongitude(-149.9003);
		return a;
	}

	private static PanoLocationOverlay marker(MapView map, Integer panoId) {
		// Returns the first overlay holding the panorama, or null when no marker holds it.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof PanoLocationOverlay && ((PanoLocationOverlay) o).contains(panoId)) {
				return (PanoLocationOverlay) o;
			}
		}
		return null;
	}

	/** Robolectric draws no views: a map's redraws are made here. */
	private static void draw(View v) {
		// The bitmap takes the view's own size, so the map must be laid out; a zero width or
		// height makes createBitmap throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void tap(View v, int x, int y) {
		// A down and an up at the same point, 50 ms apart, make one tap.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void searchMovesMapToPlaceWithItsPanoramasGroupedWithin100m() throws Exception {
		User user = signUp("mapper");
		byte[] pic = picture(8, 4);
		// a and b are 0.0002 degrees of latitude apart, about 22 m; c is about 0.0019 north and
		// 0.0053 east of a, a few hundred metres; far lies nearly a degree of longitude away.
		Integer a = upload(user, pic, "GisY", "61.2181", "GisX", "-149.9003");
		Integer b = upload(user, pic, "GisY", "61.2183", "GisX", "-149.9002");
		Integer c = upload(user, pic, "GisY", "61.2200", "GisX", "-149.8950");
		Integer far = upload(user, pic, "GisY", "61.3000", "GisX", "-149.0000");
		Places.found = Arrays.asList(place("5th Avenue", "United States", "Anchorage", null));

		PanoMapActivity activity = Robolectric.setupActivity(PanoMapActivity.class);
		((EditText) activity.findViewById(R.id.search_text)).setText("Anchorage");
		activity.findViewById(R.id.search_btn).performClick();
		Intent search = shadowOf(activity).getNextStartedActivity();
		final ListView places = Robolectric.buildActivity(PanoMapSearchActivity.class, search).setup().get()
				.findViewById(R.id.address_list);
		// The place list shows one row because Places.found holds one address.
		waitUntil(() -> places.getChildCount() == 1);
		View row = places.getChildAt(0);
		assertEquals("5th Avenue", ((TextView) row.findViewById(R.id.address)).getText().toString());
		places.performItemClick(row, 0, 0);

		final MapView map = activity.findViewById(R.id.map);
		// The map is redrawn on each check so that its markers can appear.
		waitUntil(() -> {
			draw(map);
			return marker(map, c) != null;
		});
		// GeoPoint counts microdegrees: 61.2181 becomes 61218100 and -149.9003 becomes -149900300.
		assertEquals(new GeoPoint(61218100, -149900300), map.getMapCenter());
		// a and b must share one marker, c must have its own, and far must have none.
		assertTrue(marker(map, a) == marker(map, b) && marker(map, a) != marker(map, c));
		assertEquals(null, marker(map, far));

		Point p = map.getProjection().toPixels(new GeoPoint(61218100, -149900300), null);
		// The tap lands 14 and 18 pixels off the group's point; the dialog's author text then
		// reads "2", the group's count.
		tap(map, p.x + 14, p.y + 18);
		assertEquals("2", ((TextView) activity.findViewById(R.id.author)).getText().toString());
		activity.findViewById(R.id.dlg).performClick();
		Intent group = shadowOf(activity).getNextStartedActivity();
		final PanoListActivity list = Robolectric.buildActivity(PanoListActivity.class, group).setup().get();
		// The list opened from the dialog must hold the group's two panoramas.
		waitUntil(() -> list.getList().getAdapter().getCount() == 2);
	}

	@Test
	public void mapListensForTheLocationOnlyWhileShown() {
		ActivityController<PanoMapActivity> map = Robolectric.buildActivity(PanoMapActivity.class).setup();
		ShadowLocationManager manager = shadowOf((LocationManager) map.get().getSystemService(Context.LOCATION_SERVICE));
		// After setup the map has a location listener; pause must remove every listener and resume
		// must register again.
		assertFalse(manager.getLocationUpdateListeners().isEmpty());
		map.pause();
		assertTrue(manager.getLocationUpdateListeners().isEmpty());
		map.resume();
		assertFalse(manager.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void locationPickedOnMapFillsProfileAndIsSaved() throws Exception {
		User user = signUp("traveller");
		// Locality Alaska and sub-locality Anchorage; the saved State must be Alaska and the City
		// Anchorage.
		Places.found = Arrays.asList(place("5th Avenue", "United States", "Alaska", "Anchorage"));
		ProfileEditActivity edit = Robolectric.setupActivity(ProfileEditActivity.class);
		edit.findViewById(R.id.profile_location).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		LocationMapActivity picker = Robolectric.buildActivity(LocationMapActivity.class, pick.intent).setup().get();
		MapView map = picker.findViewById(R.id.map);
		// The point is read from the projection at the same pixel that is tapped, so the saved
		// GisX and GisY must match it within 1e-6 degrees.
		GeoPoint point = map.getProjection().fromPixels(map.getWidth() / 3, map.getHeight() / 3);
		tap(map, map.getWidth() / 3, map.getHeight() / 3);
		picker.findViewById(R.id.done).performClick();
		// The picker's result intent is handed back to the edit screen as a finished activity's
		// result would be.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Anchorage", ((TextView) edit.findViewById(R.id.city)).getText().toString());

		edit.findViewById(R.id.done).performClick();
		// Saving runs in the background, so the test waits until the screen finishes before
		// reading the account.
		waitUntil(() -> edit.isFinishing());
		JsonResult saved = inject(IAccountService.class).getAccount(user.getAccountId(), user.getAccountId()).getData();
		assertEquals("United States", saved.getString("Country"));
		assertEquals("Alaska", saved.getString("State"));
		assertEquals("Anchorage", saved.getString("City"));
		assertEquals(point.getLongitudeE6() / 1E6, saved.getDouble("GisX"), 1E-6);
		assertEquals(point.getLatitudeE6() / 1E6, saved.getDouble("GisY"), 1E-6);
	}
}
