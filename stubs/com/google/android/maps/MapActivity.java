// Stand-in for Google's Maps add-on (com.google.android.maps.MapActivity), which no registry serves.
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView. */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
