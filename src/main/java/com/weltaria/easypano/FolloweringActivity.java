/*
 * Shows a paged list of accounts that follow, or are followed by, one account, with a button on
 * each row to follow or unfollow. loadListData reads byAccountId and isFollower from the launching
 * intent and starts FolloweringLoadTask. That task calls the account service, turns each returned
 * child into a row map, and posts a NotifyRunner to the handler to fill the list.
 * FolloeringAdapter binds each row, putting the row map in the button tag and the account id and
 * follow state in the button's input extras. followListener reads those back and runs
 * FollowActionTask, which flips the stored state and repaints the button on success; tapping a row
 * opens UserInfoActivity.
 */
package com.weltaria.easypano;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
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

public class FolloweringActivity extends ListActivity {

	@Inject
	private IAccountService accountService;

	/**
	 * Row click: the account id comes from the tag that createViewFromResource sets on the row
	 * view, and is passed on as the AccountID extra.
	 */
	private View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Integer accountId = (Integer) v.getTag(R.id.accountId);
			Intent intent = new Intent(FolloweringActivity.this,
					UserInfoActivity.class);
			intent.putExtra("AccountID", accountId);
			startActivity(intent);
		}
	};

	private View.OnClickListener followListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			TextView tv = (TextView) v;
			// getInputExtras(false) returns the bundle the adapter filled through
			// getInputExtras(true) while binding, so accountId and isFollowing describe the row as
			// last bound or last toggled.
			Integer accountId = tv.getInputExtras(false).getInt("accountId");
			Integer doAccountId = getCurUser().getAccountId();
			Boolean isFollowing = tv.getInputExtras(false).getBoolean(
					"isFollowing");
			// Argument order must match FollowActionTask.doTask: button, acting user, target
			// account, current follow state.
			new FollowActionTask(FolloweringActivity.this).execute(tv,
					doAccountId, accountId, isFollowing);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.followerings);
		initBack();
		// Each key in froms is bound to the view id at the same index: Intro to intro, NickName to
		// nickname, Photo to head.
		String[] froms = { "Intro", "NickName", "Photo" };
		super.initList(R.id.followering_list, R.layout.followering_items,
				froms, new int[] { R.id.intro, R.id.nickname, R.id.head });
		// Page 1 makes NotifyRunner replace any existing rows rather than append to them.
		loadListData(PAGE_SIZE, 1);
	}

	@Override
	protected void loadListData(Integer pageSize, Integer pageIndex) {
		Integer doAccountId = getCurUser().getAccountId();
		Bundle bundle = getIntent().getExtras();
		// With no extras at all no request is made and the list stays empty.
		if (bundle != null) {
			Integer byAccountId = bundle.getInt("byAccountId");
			// Fall back to the current user when no account was passed
			if (!bundle.containsKey("byAccountId")) {
				byAccountId = doAccountId;
			}
			// A missing isFollower reads as false, so the followings list is fetched.
			boolean isFollower = bundle.getBoolean("isFollower");
			// Parameter order must match the casts in FolloweringLoadTask.doTask.
			new FolloweringLoadTask(this).execute(doAccountId, byAccountId,
					pageSize, pageIndex, isFollower);
		}
	}

	@Override
	protected DynamicAdapter createAdapter(Context ctx, List data, int itemId,
			String[] froms, int[] tos) {
		// Uses the row adapter below so each row gets the follow button and both click listeners.
		return new FolloeringAdapter(this, data, itemId, froms, tos);
	}

	static class FolloweringLoadTask extends
			NetworkWeakAsyncTask<Object, Void, Void, FolloweringActivity> {

		public FolloweringLoadTask(FolloweringActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final FolloweringActivity target, Object... params) {
			Integer accountId = (Integer) params[0];
			Integer byAccountId = (Integer) params[1];
			Integer pageSize = (Integer) params[2];
			Integer pageIndex = (Integer) params[3];
			boolean isFollower = (Boolean) params[4];
			IResult result = null;
			Log.i("Load Peoples", pageSize + " " + pageIndex);
			// isFollower picks which of the two service lists to fetch; both take the same
			// arguments.
			if (isFollower) {
				result = target.accountService.getFollowers(accountId,
						byAccountId, pageSize, pageIndex);
			} else {
				result = target.accountService.getFollowings(accountId,
						byAccountId, pageSize, pageIndex);
			}
			if (result != null && result.isSuccess()) {
				JsonListResult list = (JsonListResult) result.getData();
				if (list != null) {
					List<JsonResult> childs = list.getChilds();
					Log.i("get People", childs.size() + "");
					List added = new ArrayList();
					for (JsonResult child : childs) {
						String nickName = child.getString("NickName");
						String intro = child.getString("Intro");
						boolean isFollowing = child.getBoolean("IsFollowing");
						String userPhoto = child.getUrl("Photo");
						Integer userId = child.getInt("AccountID");
						Map<String, Object> map = new HashMap<>();
						map.put("NickName", nickName);
						map.put("Intro", intro);
						map.put("IsFollowing", isFollowing);
						map.put("AccountID", userId);
						// Without a photo URL, Photo holds a drawable resource id instead of a
						// string.
						if (userPhoto != null) {
							map.put("Photo", userPhoto);
						} else {
							map.put("Photo", R.drawable.nophoto);
						}
						added.add(map);
					}
					// Rows are handed over through the handler rather than changing listData here;
					// pageIndex decides whether NotifyRunner replaces or appends.
					target.handler
							.post(new ListActivity.NotifyRunner(pageIndex,
									added, target));
					// Clearing the flag lets ListScrollListener request the next page.
					target.isLoadding = false;
					return null;
				}
			}
			return null;
		}

	}

	/**
	 * Inner class so rows can use the activity's listeners and getString.
	 */
	class FolloeringAdapter extends DynamicAdapter {

		private LayoutInflater mInflater;

		public FolloeringAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to,
					list);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected View createViewFromResource(int position, View convertView,
				ViewGroup parent, int resource) {
			View v;
			// Listeners are attached only to newly inflated rows; recycled rows keep theirs, and
			// only the per-position state below is rebound.
			if (convertView == null) {
				v = mInflater.inflate(resource, parent, false);
				Button button = (Button) v.findViewById(R.id.following_action);
				button.setOnClickListener(followListener);
				LinearLayout l = (LinearLayout) v;
				l.setOnClickListener(itemClickListener);
			} else {
				v = convertView;
			}

			Button button = (Button) v.findViewById(R.id.following_action);
			Map map = (Map) getItem(position);
			// The row map travels on the button so FollowActionTask can update IsFollowing in the
			// backing data.
			button.setTag(map);
			boolean isFollowing = (Boolean) map.get("IsFollowing");
			Integer accountId = (Integer) map.get("AccountID");
			ImageView ivh = (ImageView) v.findViewById(R.id.head);
			ivh.setTag(R.id.defaultImage, R.drawable.nophoto);
			// getInputExtras(true) creates the bundle when absent; the values are rewritten on
			// every bind so a recycled button carries its new row's account.
			Bundle b = button.getInputExtras(true);
			b.putInt("accountId", accountId);
			b.putBoolean("isFollowing", isFollowing);
			v.setTag(R.id.accountId, accountId);
			// Followed accounts show UnFollow on the following_no_bg background; all others show
			// Follow.
			if (isFollowing) {
				button.setBackgroundResource(R.drawable.following_no_bg);
				button.setText(getString(R.string.UnFollow));
			} else {
				button.setBackgroundResource(R.drawable.following_bg);
				button.setText(getString(R.string.Follow));
			}
			bindView(position, v);
			return v;
		}
	}

	@Override
	protected List<Map<String, Object>> initListData() {
		return new ArrayList<Map<String, Object>>();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Analytics session tracking, paired with the call in onResume.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	static class FollowActionTask extends
			NetworkWeakAsyncTask<Object, Void, Void, FolloweringActivity> {

		public FollowActionTask(FolloweringActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final FolloweringActivity target, Object... params) {
			final Button button = (Button) params[0];
			Integer doAccountId = (Integer) params[1];
			Integer accountId = (Integer) params[2];
			Boolean isFollowing = (Boolean) params[3];
			// The first argument is the requested state, the negation of the current one: a row
			// with isFollowing false sends true.
			IResult result = target.accountService.follow(!isFollowing,
					doAccountId, accountId);
			if (result.isSuccess()) {
				target.setUserStatusChanged(true);
				Map map = (Map) button.getTag();
				// Updating the shared row map keeps the state right when the row is rebound after
				// scrolling.
				map.put("IsFollowing", !isFollowing);
				if (!isFollowing) {
					// View changes are posted to the handler; each branch mirrors the adapter's
					// rendering and also updates the input extras so the next tap sends the
					// reverse request.
					target.handler.post(new Runnable() {
						@Override
						public void run() {
							button.setBackgroundResource(R.drawable.following_no_bg);
							button.setText(target.getString(R.string.UnFollow));
							button.getInputExtras(true).putBoolean(
									"isFollowing", true);
						}
					});
				} else {
					target.handler.post(new Runnable() {
						@Override
						public void run() {
							button.setBackgroundResource(R.drawable.following_bg);
							button.setText(target.getString(R.string.Follow));
							button.getInputExtras(true).putBoolean(
									"isFollowing", false);
						}
					});
				}
			} else {
				// On failure the button and row map stay unchanged and the service message is
				// shown.
				target.toast(result.getMessage());
			}
			return null;
		}

	}
}
