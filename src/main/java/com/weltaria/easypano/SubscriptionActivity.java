/*
 * Shows a paged list of panoramas from followed accounts, fetched in the background by
 * PanoLoadTask and drawn by SubscriptionAdapter. onCreate sets up the list and asks for the first
 * page. onResume asks again only when the user status flag was set, then clears that flag.
 * loadListData builds the request parameters, and the task turns each JSON item into a map of
 * display fields and hands the page to the list through the handler. The adapter binds those maps
 * to rows and wires taps on the thumbnail, author name and head picture to the detail and user
 * screens.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.service.JsonListResult;
import com.weltaria.easypano.service.JsonResult;
import com.weltaria.easypano.view.DynamicAdapter;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订阅
 */

public class SubscriptionActivity extends ListActivity {
	/**
	 * Injected service that PanoLoadTask reaches through the activity it is given as target.
	 */
	@Inject
	private IPanoService panoService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscription);

		// Each key in from fills the view id at the same position in the to array, so "CreateTime"
		// fills sub_pano_time and "Photo" fills sub_user_head; the two arrays must keep the same
		// length and order.
		final String[] from = {"CreateTime", "RecommendCount", "CommentCount", "NickName", "Thumbnail", "Photo"};
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		super.initList(R.id.sub_panoList, R.layout.subscription_items, from, new int[]{
				R.id.sub_pano_time, R.id.sub_pano_recommend, R.id.sub_pano_comment, R.id.sub_pano_author, R.id.sub_pano, R.id.sub_user_head,
		}, true);

		// The first load asks for page index 0 with PAGE_SIZE items per page.
		loadListData(PAGE_SIZE, 0);
		Log.i("SubscriptionActivity", SubscriptionActivity.this.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

		// When the user status has changed since the screen was last shown, the list goes back to
		// page 1 and reloads with the progress bar visible. The flag is then cleared, so later
		// resumes don't reload again.
		if (isUserStatusChanged()) {
			page = 1;
			processBar.setVisibility(View.VISIBLE);
			loadListData(PAGE_SIZE, 1);
			setUserStatusChanged(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean rv = false;
		// Only the first back event calls exit(). Repeats from a held key go to the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			exit();
		} else
			rv = super.onKeyDown(keyCode, event);
		return rv;
	}

	/**
	 * Gives the base list a SubscriptionAdapter, so rows get the click handlers and the recommend
	 * mark and not only the plain key-to-view binding.
	 */
	@Override
	protected DynamicAdapter createAdapter(Context ctx, List data, int itemId, String[] froms, int[] tos) {
		return new SubscriptionAdapter(this, data, itemId, froms, tos, SubscriptionActivity.this.list);
	}


	@Override
	protected void loadListData(Integer pagesize, Integer pageindex) {
		// DoAccountID is sent only when a user is stored in memory under CUR_USER, so a signed-out
		// viewer asks without an account. Both paging values travel as strings, e.g. pagesize 10
		// and pageindex 2 become "10" and "2".
		Map<String, String> params = new HashMap<String, String>();
		User curUser=(User)getMemory("CUR_USER");
		if(curUser!=null){
			params.put("DoAccountID",curUser.getAccountId().toString());
		}
		params.put("Pagesize", pagesize.toString());
		params.put("Pageindex", pageindex.toString());
		new PanoLoadTask(this).execute(params);
	}


	/**
	 * Static, so it holds no hidden reference to the activity; NetworkWeakAsyncTask hands doTask
	 * the activity as target.
	 */
	static class PanoLoadTask extends NetworkWeakAsyncTask<Map, Void, Void, SubscriptionActivity> {
		public PanoLoadTask(SubscriptionActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(SubscriptionActivity target, Object... inputs) {
			Map param = (Map) inputs[0];
			IResult result = target.panoService.getFollowingPanos(param);
			if (result != null && result.isSuccess()) {
				JsonListResult jPanos = (JsonListResult) result.getData();
				if (jPanos != null) {
					List<JsonResult> jPanoList = jPanos.getChilds();

					// The page index is read back from the request map and passed on with the
					// rows, so the list knows which page they belong to.
					Integer pageindex = Integer.parseInt(param.get("Pageindex").toString());

					List<Map<String, ?>> mPanos = new ArrayList<Map<String, ?>>();
					Map<String, Object> each = null;
					// PanoID, AccountID and IsRecommend go into each map although they are not
					// among the from keys; the adapter reads them for the clicks and the recommend
					// mark.
					for (JsonResult jPano : jPanoList) {
						String createTime = jPano.getString("CreateTime");
						String authorName = jPano.getString("NickName");
						String authorPhoto = jPano.getUrl("Photo");
						Integer collectCount = jPano.getInt("RecommendCount");
						Integer commentCount = jPano.getInt("CommentCount");
						Integer panoId = jPano.getInt("PanoID");
						Integer accountId = jPano.getInt("AccountID");
						String thumb = jPano.getUrl("Thumbnail");
						Boolean recommend = jPano.getBoolean("IsRecommend");
						createTime = target.convertTime(createTime);

						each = new HashMap<String, Object>();
						each.put("CreateTime", createTime);
						each.put("RecommendCount", collectCount);
						each.put("CommentCount", commentCount);
						each.put("PanoID", panoId);
						each.put("AccountID", accountId);
						each.put("NickName", authorName);
						each.put("Photo", authorPhoto);
						each.put("Thumbnail", thumb);
						each.put("IsRecommend", recommend);

						mPanos.add(each);
					}

					// Rows are handed to the list through the handler because this runs in the
					// background; isLoadding is cleared only on this path, not when the call
					// fails.
					target.handler.post(new ListActivity.NotifyRunner(pageindex, mPanos, target));
					target.isLoadding = false;

				}
			} else if (result != null && result.isUserKeyError()) {
				// A rejected user key sends the user to sign in; any other failure ends with no
				// message.
				target.goLogin();
			}
			return null;
		}
	}

	class SubscriptionAdapter extends DynamicAdapter {
		private LayoutInflater mInflater;

		public SubscriptionAdapter(Context context,
															 List<? extends Map<String, ?>> data, int resource,
															 String[] from, int[] to, ListView listView) {
			super(context, data, resource, from, to, listView);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected View createViewFromResource(int position, View convertView,
																					ViewGroup parent, int resource) {
			View v;
			// The thumbnail's image tags are set only when a row is first inflated; a recycled row
			// keeps the tags it already has.
			if (convertView == null) {
				v = mInflater.inflate(resource, parent, false);
				final ImageView iv = (ImageView) v.findViewById(R.id.sub_pano);
				iv.setTag(R.id.imageBack, "sub");
				iv.setTag(R.id.imageBackWidth, 200);
				iv.setTag(R.id.imageBackHeight, 100);
			} else {
				v = convertView;
			}
			// 绑定数据 thumbs、collect
			final Map each = (Map) getItem(position);
			Integer panoId = (Integer) each.get("PanoID");
			Integer accountId = (Integer) each.get("AccountID");
			// 设置图片，设置事件
			final ImageView iv = (ImageView) v.findViewById(R.id.sub_pano);
			final ImageView ivh = (ImageView) v.findViewById(R.id.sub_user_head);
			ivh.setTag(R.id.defaultImage, R.drawable.nophoto);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubscriptionActivity.this, PanoInfoActivity.class);
					intent.putExtra("PanoID", panoId);
					intent.putExtra("AccountID", accountId);
					startActivity(intent);
				}
			});
			final TextView tv = (TextView) v.findViewById(R.id.sub_pano_author);
			final TextView recommend = (TextView) v.findViewById(R.id.sub_pano_recommend);
			final ImageView hv = (ImageView) v.findViewById(R.id.sub_user_head);

			// IsRecommend picks the background of the recommend count: collect_yes when true,
			// collect_no otherwise.
			Boolean isCollect = (Boolean) each.get("IsRecommend");
			if (isCollect) {
				recommend.setBackgroundResource(R.drawable.collect_yes);
			} else {
				recommend.setBackgroundResource(R.drawable.collect_no);
			}

			// The author name and the head picture both open UserInfoActivity for the row's
			// AccountID.
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubscriptionActivity.this, UserInfoActivity.class);
					intent.putExtra("AccountID", accountId);
					startActivity(intent);
				}
			});
			hv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubscriptionActivity.this, UserInfoActivity.class);
					intent.putExtra("AccountID", accountId);
					startActivity(intent);
				}
			});

			// bindView runs last to fill the from fields into the row.
			bindView(position, v);
			return v;
		}
	}

}
