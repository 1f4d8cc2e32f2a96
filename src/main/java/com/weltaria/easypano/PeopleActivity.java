/*
 * Shows the accounts from IAccountService.getAccountsByUpload as a paged list. initList maps five
 * item keys to row views, and loadListData starts a PeoplesLoadTask for each page. The task turns
 * each JSON child into a map and hands the page to NotifyRunner through the activity's handler.
 * PeopleAdapter tags each row with its account id, which onItemClick sends to UserInfoActivity. A
 * user-key error from the server sends the user to login instead.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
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
 * The top uploaders, paged. Tapping a row opens that user's UserInfoActivity.
 */
public class PeopleActivity extends ListActivity {
	@Inject
	private IAccountService accountService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people);
		// Keys and view ids pair by position: PanoCount goes to photos, FollowerCount to
		// followers, and so on up to Photo, which goes to head.
		String[] from = new String[] { "PanoCount", "FollowerCount", "FollowingCount", "NickName", "Photo" };
		int[] to = new int[] { R.id.photos, R.id.followers, R.id.following, R.id.nickname, R.id.head };
		super.initList(R.id.people_list, R.layout.people_items, from, to);
		// Starts with page index 1 at PAGE_SIZE rows.
		loadListData(PAGE_SIZE, 1);
	}

	@Override
	protected DynamicAdapter createAdapter(Context ctx, List data, int itemId, String[] from, int[] to) {
		// Rows are built by PeopleAdapter, which adds the account tag and default picture before
		// binding.
		return new PeopleAdapter(this, data, itemId, from, to);
	}

	class PeopleAdapter extends DynamicAdapter {
		private LayoutInflater mInflater;

		public PeopleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to, list);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
			// A recycled row is reused when the list passes one in.
			View v = convertView == null ? mInflater.inflate(resource, parent, false) : convertView;
			// onItemClick reads the account id back from this tag.
			v.setTag(R.id.accountId, ((Map) getItem(position)).get("AccountID"));
			// Tags the head view with nophoto under R.id.defaultImage, which is the picture a row
			// keeps when no photo URL is given.
			v.findViewById(R.id.head).setTag(R.id.defaultImage, R.drawable.nophoto);
			// Binding runs after both tags are set, from the item map at position.
			bindView(position, v);
			return v;
		}
	}

	@Override
	protected void loadListData(Integer pageSize, Integer pageIndex) {
		// Page size and index travel as the task's two params and are read back as arg[0] and
		// arg[1].
		new PeoplesLoadTask(this).execute(pageSize, pageIndex);
	}

	static class PeoplesLoadTask extends NetworkWeakAsyncTask<Object, Void, Void, PeopleActivity> {
		public PeoplesLoadTask(PeopleActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(PeopleActivity target, Object... arg) {
			// With no signed-in user, a null account id is sent.
			User user = target.getCurUser();
			IResult result = target.accountService.getAccountsByUpload(user == null ? null : user.getAccountId(), (Integer) arg[0], (Integer) arg[1]);
			// A null result, or a failure that is not a user-key error, adds no rows and leaves
			// isLoadding as it was.
			if (result != null && result.isSuccess()) {
				JsonListResult jlResult = (JsonListResult) result.getData();
				if (jlResult != null) {
					List<Map<String, Object>> itemData = new ArrayList<Map<String, Object>>();
					for (JsonResult jsonResult : jlResult.getChilds()) {
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("NickName", jsonResult.getString("NickName"));
						item.put("FollowerCount", jsonResult.getInt("FollowerCount"));
						item.put("FollowingCount", jsonResult.getInt("FollowingCount"));
						item.put("PanoCount", jsonResult.getInt("PanoCount"));
						item.put("AccountID", jsonResult.getInt("AccountID"));
						// A missing photo leaves the row's default picture.
						item.put("Photo", jsonResult.getUrl("Photo"));
						itemData.add(item);
					}
					// The page index goes with the rows so NotifyRunner can place the page; the
					// handler runs it on the UI thread.
					target.handler.post(new NotifyRunner((Integer) arg[1], itemData, target));
					// Cleared only when a page has arrived.
					target.isLoadding = false;
				}
			} else if (result != null && result.isUserKeyError()) {
				// The server rejected the user key, so the user is sent to sign in again.
				target.goLogin();
			}
			return null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, UserInfoActivity.class);
		// Reads back the AccountID tag that createViewFromResource set on this row.
		intent.putExtra("AccountID", (Integer) view.getTag(R.id.accountId));
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
