package com.weltaria.easypano.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltaria.easypano.R;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * Binds row maps to item views: from[i] fills the view to[i]. Text views get the value as text;
 * image views get a drawable id, or a picture loaded from an address into the folder named by
 * the key.
 */
public class DynamicAdapter extends BaseAdapter {

	private List<? extends Map<String, ?>> data;
	private int resource;
	private String[] from;
	private int[] to;
	private LayoutInflater inflater;

	/**
	 * data is kept as given, so changes to that list show after notifyDataSetChanged.
	 */
	public DynamicAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ListView list) {
		this.data = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, resource);
	}

	protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View v = convertView == null ? inflater.inflate(resource, parent, false) : convertView;
		bindView(position, v);
		return v;
	}

	protected void bindView(int position, View view) {
		Map<String, ?> row = data.get(position);
		for (int i = 0; i < to.length; i++) {
			View v = view.findViewById(to[i]);
			Object value = row.get(from[i]);
			if (v instanceof TextView) {
				((TextView) v).setText(value == null ? "" : value.toString());
			} else if (v instanceof ImageView) {
				setViewImage((ImageView) v, from[i], value);
			}
		}
	}

	/**
	 * R.id.curImage holds the value the view shows now: a picture that arrives for an earlier
	 * value of a recycled row is dropped, and the default image shows until the new one comes.
	 */
	private void setViewImage(final ImageView iv, String folder, final Object value) {
		iv.setTag(R.id.curImage, value);
		if (value instanceof Integer) {
			iv.setImageResource((Integer) value);
			return;
		}
		Integer defaultImage = (Integer) iv.getTag(R.id.defaultImage);
		if (defaultImage != null) {
			iv.setImageResource(defaultImage);
		} else {
			iv.setImageDrawable(null);
		}
		if (value == null) {
			return;
		}
		Integer inSampleSize = (Integer) iv.getTag(R.id.inSampleSize);
		String clip = (String) iv.getTag(R.id.imageBack);
		Integer clipWidth = (Integer) iv.getTag(R.id.imageBackWidth);
		Integer clipHeight = (Integer) iv.getTag(R.id.imageBackHeight);
		ImageLoader.getInstance().loadImage(folder, value.toString(), new ImageLoadCallback(iv) {
			@Override
			public void imageLoaded(Bitmap bitmap, String key, String localPath) {
				if (value.equals(iv.getTag(R.id.curImage))) {
					super.imageLoaded(bitmap, key, localPath);
				}
			}
		}, inSampleSize == null ? 1 : inSampleSize, clip, clip == null ? 0 : clipWidth, clip == null ? 0 : clipHeight);
	}
}
