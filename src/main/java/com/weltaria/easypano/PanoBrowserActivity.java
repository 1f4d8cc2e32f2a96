/*
 * Implements a small browser for panoramas: an address field, a WebView and a history list. The
 * history is a single "~~~"-joined string stored under "PANOBROWSER_HISTORY" in the
 * "EASYPANO_DATABASE_SP" preferences. Ordinary URLs load in the WebView. Addresses ending in .jpg,
 * .jpeg or .png go to loadPano on a new thread, which downloads the image, reads its size to pick
 * a projection with getModel and opens PanoPreviewActivity. The go button and loadPano both move
 * the address to the front of the history, and loadListData rebuilds the visible list from that
 * string.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.easypano.net.ImageLoader;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 全景浏览器。
 * 
 */
public class PanoBrowserActivity extends ListActivity {

	@InjectView(R.id.address)
	private EditText addressEdit;
	@InjectView(R.id.go)
	private Button go;
	@InjectView(R.id.wv)
	private WebView wv;
	@InjectView(R.id.history_list)
	private ListView hl;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.pano_browser);
		wv.setFocusable(true);
		wv.getSettings().setJavaScriptEnabled(true);
		initBack();
		final SharedPreferences sp = getSharedPreferences("EASYPANO_DATABASE_SP",
				MODE_PRIVATE);
		final Editor editor = sp.edit();
		go.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				String address = addressEdit.getText().toString();
				if (address == null || address.trim().length() == 0) {
					return;
				}
				hl.setVisibility(View.GONE);
				address = address.trim();
				// Puts the new address first and drops any stored entry equal to it after
				// trimming. With stored "a~~~b" and input "b" the result is "b~~~a". With nothing
				// stored, split yields one empty entry and the result is "b~~~"; loadListData
				// skips that blank tail.
				String[] arr = sp.getString("PANOBROWSER_HISTORY", "").split(
						"~~~");
				StringBuffer sb = new StringBuffer();
				sb.append(address);
				for (int i = 0; i < arr.length; i++) {
					if (!(arr[i].trim().equals(address))) {
						sb.append("~~~");
						sb.append(arr[i]);
					}
				}
				editor.putString("PANOBROWSER_HISTORY", sb.toString());
				editor.commit();
				// History keeps the bare address, and the scheme is added only afterwards.
				// Anything already starting with "http", including "https", is kept as it is.
				if (!address.startsWith("http")) {
					address = "http://" + address;
				}
				wv.requestFocus();
				loadurl(wv, address);
			}
		});
		addressEdit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				loadListData(0, 0);
				hl.setVisibility(View.VISIBLE);
			}
		});
		wv.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the WebView, so it still scrolls while the
				// history list is hidden.
				hl.setVisibility(View.GONE);
				return false;
			}
		});
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				Log.i("Load Url", url);
				String s = url.toLowerCase().trim();
				// Image links are caught by their lowercased suffix. Returning true for every URL
				// means the WebView never navigates on its own; other pages are loaded explicitly
				// in the else branch.
				if (s.endsWith(".jpg") || s.endsWith(".jpeg")
						|| s.endsWith(".png")) {
					new Thread() {
						public void run() {
							loadPano(url);
						}
					}.start();
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			public void onLoadResource(WebView view, String url) {

			}
		});

		String[] froms = new String[] { "Address" };
		int[] tos = new int[] { R.id.address };
		super.initList(R.id.history_list, R.layout.pano_browser_history_item,
				froms, tos, false, null);
		loadListData(0, 0);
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

	/**
	 * 得到当前全景的呈现模式
	 */
	public String getModel(int width, int height) {
		// A zero width or height returns null instead of dividing by zero.
		if (width == 0 || height == 0) {
			return null;
		}
		// Integer division truncates the ratio. 4000x2000 gives 2 and "sphere"; 6000x1000 or
		// 1000x6000 gives 6 and "cube"; 3000x1000 gives 3 and "cylinder"; 4100x2000 still counts
		// as 2.
		return (width / height) == 2 ? "sphere" : ((width / height) == 6 || (height / width) == 6) ? "cube" : "cylinder";
	}

	public void loadurl(final WebView view, final String url) {
		String s = url.toLowerCase().trim();
		if (s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png")) {
			new Thread() {
				public void run() {
					loadPano(url);
				}
			}.start();
		} else {
			view.loadUrl(url);
		}
	}

	public void loadPano(String url) {
		SharedPreferences sp = getSharedPreferences("EASYPANO_DATABASE_SP",
				MODE_PRIVATE);
		Editor editor = sp.edit();
		try {
			// Runs on the thread started by loadurl or the WebView client. A failure in download,
			// file open or decode ends in the imageNotExist toast, and no preview opens.
			File file = ImageLoader.downLoad("panos/download", url);
			Uri fileUri = Uri.fromFile(file);
			ParcelFileDescriptor pfd = this.getContentResolver()
					.openFileDescriptor(fileUri, "r");
			FileDescriptor fd = pfd.getFileDescriptor();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Reads only the image header for outWidth and outHeight, so no bitmap is allocated
			// for a possibly large panorama.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fd, null, options);
			pfd.close();
			Log.i("Image option", options.outWidth + " " + options.outHeight
					+ " " + options);
			int width = options.outWidth;
			int height = options.outHeight;
			String model = getModel(width, height);

			String history = sp.getString("PANOBROWSER_HISTORY", "");
			String[] arr = history.split("~~~");
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			// Uses the same front-insert and de-duplication as the go button, keyed here by the
			// full image URL.
			for (int i = 0; i < arr.length; i++) {
				if (!(arr[i].trim().equals(url))) {
					sb.append("~~~");
					sb.append(arr[i]);
				}
			}
			editor.putString("PANOBROWSER_HISTORY", sb.toString());
			editor.commit();
			Intent intent = new Intent(this, PanoPreviewActivity.class);
			intent.putExtra("PanoPathSmall", fileUri.toString());
			intent.putExtra("PanoModel", model);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			toast(getString(R.string.imageNotExist));
		}
	}

	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		TextView tv = (TextView) view.findViewById(R.id.address);
		String address = tv.getText().toString();
		addressEdit.setText(address);
		hl.setVisibility(View.GONE);
		if (!address.startsWith("http")) {
			address = "http://" + address;
		}
		wv.requestFocus();
		loadurl(wv, address);
	}

	@Override
	protected void loadListData(Integer pageSize, Integer pageIndex) {
		SharedPreferences sp = getSharedPreferences("EASYPANO_DATABASE_SP",
				MODE_PRIVATE);
		String[] arr = sp.getString("PANOBROWSER_HISTORY", "").split("~~~");
		listData.clear();
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].trim().length() == 0) {
				continue;
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("Address", arr[i]);
			listData.add(map);
		}
		handler.post(updateListRunner);
	}
}
