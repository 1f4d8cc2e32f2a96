/*
 * Map screen that shows the user's position and markers for the panoramas inside the visible area.
 * PanoMapView reports each finished zoom or pan through MapStatusListener, and loadPanos then
 * starts at most one PanosLoadTask per second with the screen's corner points. The task queries
 * getPanosByGis and, on the UI thread, merges the results into PanoLocationOverlay markers: a pano
 * joins a nearby existing marker or becomes a new one. refreshDlg fills the popup with a marker's
 * rows and stores them under PANO_DATAS, and tapping the popup opens PanoListActivity in
 * map-search mode to list them. A GotoMapReceiver broadcast recenters the map, and the search box
 * opens PanoMapSearchActivity.
 */
package com.weltaria.easypano;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.IMemoryChannel;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.util.Constants;
import com.weltaria.easypano.view.LocationOverlay;
import com.weltaria.easypano.view.MapStatusListener;
import com.weltaria.easypano.view.PanoLocationOverlay;
import com.weltaria.easypano.view.PanoMapView;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.activity.RoboMapActivity;
import roboguice.inject.InjectView;

public class PanoMapActivity extends RoboMapActivity implements
        MapStatusListener {

    private MyLocationOverlay myLocationOverlay;

    private PanoMapView mapView;
    private LocationOverlay location;

    /**
     * Start time in milliseconds of the last load; starting at 0 lets the first load through the
     * throttle.
     */
    private Long lastLoadTime = 0l;
    @Inject
    private IPanoService panoService;

    @Inject
    private IMemoryChannel memoryChannel;

    @InjectView(R.id.dlg)
    private LinearLayout dialog;
    @InjectView(R.id.author)
    private TextView authorText;

    @InjectView(R.id.pano)
    private ImageView thumnailImg;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private GotoMapReceiver gotoMapReceiver;

    /**
     * Marker icon decoded once and shared by every PanoLocationOverlay this activity creates;
     * recycled in onDestroy.
     */
    private Bitmap bitmap;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pano_map);
        mapView = (PanoMapView) findViewById(R.id.map);
        Button btn = (Button) findViewById(R.id.search_btn);
        final EditText searchTxt = (EditText) findViewById(R.id.search_text);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = searchTxt.getText().toString();
                // Blank or whitespace-only text does not start a search.
                if (null != text && text.trim().length() != 0) {
                    Intent searchIntent = new Intent(PanoMapActivity.this,
                            PanoMapSearchActivity.class);
                    searchIntent.putExtra("searchText", text);
                    startActivity(searchIntent);
                }
            }
        });

        myLocationOverlay = new MyLocationOverlay(this, mapView);
        // Centers the map on the user once, when the first location fix arrives.
        myLocationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                mapView.getController().animateTo(
                        myLocationOverlay.getMyLocation());
            }
        });

        mapView.getOverlays().add(myLocationOverlay);

        // Starting zoom level; later changes to zoom or position trigger loads through the
        // listener.
        mapView.getController().setZoom(15);
        mapView.setClickable(true);
        mapView.setEnabled(true);
        mapView.setMapStatusListener(this);
        mapView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                dialog.setVisibility(View.INVISIBLE);
                // Returning false leaves the touch for the map to handle, so panning still works
                // while the popup hides.
                return false;
            }
        });

        InputStream is = getResources().openRawResource(R.drawable.map_location);
        // The stream is closed in finally even when decoding throws; a close failure is only
        // logged.
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("IOException", "" + e.getMessage());
                e.printStackTrace();
            }
        }
        gotoMapReceiver = new GotoMapReceiver();
        IntentFilter filter = new IntentFilter();
        // The action string is the receiver's fully qualified class name, so senders must use that
        // same name.
        filter.addAction(GotoMapReceiver.class.getName());
        registerReceiver(gotoMapReceiver, filter);
        
        dialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list reads the rows that refreshDlg stored under PANO_DATAS.
                Intent intent = new Intent(PanoMapActivity.this, PanoListActivity.class);
                intent.putExtra("PANOLIST_TYPE", Constants.PANOLIST_MAPSEARCH);
                startActivity(intent);
            }
        });
    }

    protected User getCurUser() {
        // Null means no user is signed in; the load task then sends a null account.
        return (User) memoryChannel.get("CUR_USER");
    }

    protected boolean isRouteDisplayed() {
        // Required by MapActivity; this map never shows routes.
        return false;
    }

    public void loadPanos() {
        // The corners come from screen pixels (0,0) and (width,height), so the query covers
        // exactly the visible area.
        Projection proj = mapView.getProjection();
        GeoPoint topLeft = proj.fromPixels(0, 0);
        GeoPoint bottomRight = proj.fromPixels(mapView.getWidth(),
                mapView.getHeight());
        // Example: a move ending at 5000 ms after a load at 4500 ms is dropped (500 < 1000); one
        // at 5600 ms goes ahead and sets lastLoadTime to 5600.
        if (System.currentTimeMillis() - lastLoadTime < 1000l) {
            return;
        }
        lastLoadTime = System.currentTimeMillis();
        new PanosLoadTask(this).execute(topLeft, bottomRight);
    }

    static class PanosLoadTask extends
            NetworkWeakAsyncTask<Object, Void, Void, PanoMapActivity> {

        public PanosLoadTask(PanoMapActivity target) {
            super(target);

        }

        @Override
        protected Void doTask(final PanoMapActivity target, Object... params) {
            GeoPoint topLeft = (GeoPoint) params[0];
            GeoPoint bottomRight = (GeoPoint) params[1];
            User user = target.getCurUser();
            final IResult result = target.panoService.getPanosByGis(user==null?null:user.getAccountId(), topLeft,
                    bottomRight);

            // The markers are merged on the UI thread, which draws and taps them.
            target.runOnUiThread(new Runnable() { public void run() {
            // A failed result adds no markers.
            if (result.isSuccess()) {
                JsonListResult dataList = (JsonListResult) result.getData();
                if (dataList == null) {
                    return;
                }
                List<JsonResult> childs = dataList.getChilds();
                List<Overlay> newOverlays = new ArrayList<Overlay>();
                for (JsonResult child : childs) {

                    String authorName = child.getString("NickName");
                    String createTime = child.getString("CreateTime");
                    Integer recommendCount = child.getInt("RecommendCount");
                    Integer accountID = child.getInt("AccountID");
                    Integer commentCount = child.getInt("CommentCount");
                    String thumbnail = child.getUrl("Thumbnail");
                    Integer panoId = child.getInt("PanoID");
                    Double gisX = child.getDouble("GisX");
                    Double gisY = child.getDouble("GisY");
                    Map<String, Object> perData = new HashMap<String, Object>();
                    perData.put("CreateTime", createTime);
                    perData.put("PanoID", panoId);
                    perData.put("RecommendCount", recommendCount);
                    perData.put("CommentCount", commentCount);
                    perData.put("NickName", authorName);
                    perData.put("AccountID", accountID);
                    perData.put("Thumbnail", thumbnail);
                    // GeoPoint takes latitude then longitude in microdegrees, so GisY is used as
                    // latitude; 31.5 becomes 31500000, and the cast truncates toward zero.
                    GeoPoint loc = new GeoPoint((int) (gisY * 1e6),
                            (int) (gisX * 1e6));
                    // Existing overlays also include MyLocationOverlay, which is why each one is
                    // checked with instanceof.
                    List<Overlay> overlays = target.mapView.getOverlays();
                    boolean isAdded = false;
                    synchronized (newOverlays) {
                        for (Overlay overlay : overlays) {
                            if (overlay instanceof PanoLocationOverlay) {
                                PanoLocationOverlay po = (PanoLocationOverlay) overlay;
                                // A pano already held by a marker is not added to that marker
                                // again.
                                if (po.contains(panoId)) {
                                    isAdded = true;
                                    continue;
                                }
                                if (po.isNeer(gisY, gisX)) {
                                    po.addData(perData);
                                    isAdded = true;
                                }
                            }
                        }

                        // Markers created earlier in this same batch are checked only if no
                        // existing marker took the pano; otherwise a new 29 by 37 marker is made
                        // at its location.
                        if (!isAdded) {
                            for (Overlay overlay : newOverlays) {
                                PanoLocationOverlay po = (PanoLocationOverlay) overlay;
                                if (po.isNeer(gisY, gisX)) {
                                    po.addData(perData);
                                    isAdded = true;
                                }
                            }
                            if (!isAdded) {
                                PanoLocationOverlay location = new PanoLocationOverlay(
                                        loc, target.bitmap, 29, 37, perData, target.dialog, target);
                                newOverlays.add(location);
                            }
                        }
                    }
                }
                // New markers go on top of the existing ones, followed by a redraw 50 ms later.
                target.mapView.getOverlays().addAll(newOverlays);
                target.mapView.postInvalidateDelayed(50l);
            }
            }});
            return null;
        }
    }

    public void zoomStarted(MapView mv) {
    }

    /**
     * Only the end of a zoom or move triggers a load; the start callbacks do nothing.
     */
    public void zoomEnded(MapView mv) {
        Log.e("MapView", "zoomEnded");
        loadPanos();
    }

    public void moveStarted(MapView mv) {
    }

    public void moveEnded(MapView mv) {
        Log.e("MapView", "moveEnded");
        loadPanos();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // Location updates stop while the screen is hidden and resume in onResume.
        myLocationOverlay.disableMyLocation();
    }

    /**
     * Needs at least one row, because the popup image comes from the first row's thumbnail; the
     * author text shows the number of rows, not a name.
     */
    public void refreshDlg(List<Map> datas) {
        Map data = datas.get(0);
        authorText.setText(datas.size() + "");
        ImageLoader.getInstance().loadImage("Thumbnail",
                (String) data.get("Thumbnail"),
                new ImageLoadCallback(thumnailImg));
        memoryChannel.put("PANO_DATAS", datas);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != bitmap) {
            bitmap.recycle();
        }
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(gotoMapReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        myLocationOverlay.enableMyLocation();
    }

    class GotoMapReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Log.e("onActivityResult", bundle == null ? "Null" : bundle
                    .toString());
            if (bundle != null) {
                // A missing key reads as 0.0; coordY is latitude and coordX longitude, converted
                // to microdegrees as for the markers.
                double coordX = bundle.getDouble("coordX");
                double coordY = bundle.getDouble("coordY");
                GeoPoint point = new GeoPoint((int) (coordY * 1E6),
                        (int) (coordX * 1E6));
                Log.e("coord", coordX + " " + coordY);
                mapView.getController().animateTo(point);
            }
        }

    }
}
