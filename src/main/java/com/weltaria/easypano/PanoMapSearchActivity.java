/*
 * Geocodes the "searchText" extra in a background SearchTask and lists up to ten places it finds.
 * Each row keeps its place's longitude and latitude as view tags; a tap reads them back,
 * broadcasts them under the action named by PanoMapActivity.GotoMapReceiver's class name, and
 * closes the screen. A failed lookup shows a connection toast and leaves the list as it is, while
 * an empty result shows a no-result toast.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.easypano.net.NetworkWeakAsyncTask;

import java.io.IOException;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * Lists the places that Geocoder finds for the "searchText" extra. A tapped place moves
 * PanoMapActivity's map through its GotoMapReceiver, and this screen closes.
 */
public class PanoMapSearchActivity extends CommonActivity implements AdapterView.OnItemClickListener {

	@InjectView(R.id.address_list)
	private ListView addressList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panomap_search);
		addressList.setOnItemClickListener(this);
		// The lookup runs in SearchTask's doTask, and its result comes back through onPostExecute.
		new SearchTask(this).execute(getIntent().getStringExtra("searchText"));
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The action is the receiver class's full name, so the receiver must be registered for
		// that same action string.
		Intent intent = new Intent(PanoMapActivity.GotoMapReceiver.class.getName());
		// coordX holds the longitude and coordY the latitude, as AddressAdapter.getView tags them.
		intent.putExtra("coordX", (Double) view.getTag(R.id.coordX));
		intent.putExtra("coordY", (Double) view.getTag(R.id.coordY));
		sendBroadcast(intent);
		finish();
	}

	static class SearchTask extends NetworkWeakAsyncTask<String, Void, List<Address>, PanoMapSearchActivity> {

		public SearchTask(PanoMapSearchActivity target) {
			super(target);
		}

		@Override
		protected List<Address> doTask(PanoMapSearchActivity target, Object... params) {
			try {
				// The 10 caps how many places Geocoder returns.
				return new Geocoder(target).getFromLocationName((String) params[0], 10);
			} catch (IOException e) {
				// The geocoding service is unreachable.
				target.toast(target.getResources().getString(R.string.ConnectFail));
				// null tells onPostExecute to do nothing, because the toast has already been shown
				// here.
				return null;
			}
		}

		@Override
		protected void onPostExecute(PanoMapSearchActivity target, List<Address> addresses) {
			if (addresses == null) {
				return;
			}
			if (addresses.isEmpty()) {
				target.toast(target.getResources().getString(R.string.SearchNoResult));
			}
			// An empty list still gets an adapter, so any rows from before are cleared.
			target.addressList.setAdapter(new AddressAdapter(target, addresses));
		}
	}

	/** A row per place: its first address line, its area and country, its coordinates as tags. */
	static class AddressAdapter extends ArrayAdapter<Address> {

		public AddressAdapter(Context context, List<Address> addresses) {
			super(context, R.layout.panomap_search_item, addresses);
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// A row that the list passes back is reused; otherwise one is inflated without
			// attaching it to parent.
			if (row == null) {
				row = LayoutInflater.from(getContext()).inflate(R.layout.panomap_search_item, parent, false);
			}
			Address address = getItem(position);
			// A place with no first address line shows its feature name instead.
			String line = address.getAddressLine(0);
			((TextView) row.findViewById(R.id.address)).setText(line == null ? address.getFeatureName() : line);
			// With no admin area only the country shows; otherwise, for example, "Ontario" and
			// "Canada" show as "Ontario, Canada".
			String area = address.getAdminArea();
			((TextView) row.findViewById(R.id.country_area)).setText(area == null ? address.getCountryName()
					: area + ", " + address.getCountryName());
			// The coordinates are boxed to Double here, which lets onItemClick cast the tags back.
			row.setTag(R.id.coordX, address.getLongitude());
			row.setTag(R.id.coordY, address.getLatitude());
			return row;
		}
	}
}
