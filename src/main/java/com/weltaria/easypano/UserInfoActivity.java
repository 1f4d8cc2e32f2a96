/*
 * Shows one account's profile, a follow button and a list of its panoramas, for the AccountID
 * passed in the launching intent. Each onResume starts UserInfoLoadTask, which fetches the account
 * in the background. On the handler it then fills the counts, sets up the follow button and the
 * three navigation buttons, loads the head picture, and only then asks for the first page of
 * panoramas. The follow button carries its target account and current follow state in its
 * input-extras bundle. followListener reads them and starts FollowActionTask, which flips the
 * follow state on the server and then on the button.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IResult;
import com.weltaria.easypano.util.Constants;
import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

public class UserInfoActivity extends PanoListActivity {

	/**
	 * Fetches the account as seen by the current user, so IsFollowing says whether that user
	 * follows it; a signed-out viewer asks with a null viewer ID.
	 */
	static class UserInfoLoadTask extends NetworkWeakAsyncTask<Object, Void, Void, UserInfoActivity> {

		public UserInfoLoadTask(UserInfoActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final UserInfoActivity target, Object... inputs) {
			final Integer accountId = (Integer) inputs[0];
			final User user = target.getCurUser();
			IResult result = target.accountService.getAccount(user == null ? null : user.getAccountId(), accountId);
			// On failure nothing is shown and the list is never loaded, because the list load is
			// only started inside this success path.
			if (result.isSuccess()) {
				final Integer panoCount = result.getData().getInt("PanoCount");
				final Integer followCount = result.getData().getInt("FollowerCount");
				final Integer followingCount = result.getData().getInt("FollowingCount");
				final String nickName = result.getData().getString("NickName");
				final String photo = result.getData().getString("Photo");
				final boolean isFollowing = result.getData().getBoolean("IsFollowing");
				target.handler.post(new Runnable() {
					@Override
					public void run() {
						target.initListener();
						// getInputExtras(true) creates the bundle if it isn't there yet.
						// followListener reads it with false, so these keys must be set before the
						// listener is attached, as they are here.
						Bundle b = target.followingButton.getInputExtras(true);
						b.putInt("accountId", accountId);
						b.putBoolean("isFollowing", isFollowing);
						target.followingButton.setOnClickListener(target.followListener);

						target.nicknameText.setText(nickName);
						target.followingsText.setText(followingCount.toString());
						target.followersText.setText(followCount.toString());
						target.photosText.setText(panoCount.toString());

						if(isFollowing){
							target.nofollowingTipText.setVisibility(View.INVISIBLE);
							target.followingButton.setBackgroundResource(R.drawable.following_no_bg);
							target.followingButton.setText("UnFollow");
						} else {
							target.nofollowingTipText.setVisibility(View.VISIBLE);
							target.followingButton.setBackgroundResource(R.drawable.following_bg);
							target.followingButton.setText("Follow");
						}
						// On the viewer's own profile the button and tip are hidden after the
						// isFollowing branch has set them, so this check must stay after that
						// branch.
						if(user!=null && user.getAccountId().intValue() == accountId.intValue()){
							target.followingButton.setVisibility(View.INVISIBLE);
							target.nofollowingTipText.setVisibility(View.INVISIBLE);
						}
						ImageLoader.getInstance().loadImage("Photo", photo, new ImageLoadCallback(target.headView));
						target.loadListData(PAGE_SIZE, 0);
					}
				});
			}
			return null;
		}
	}

	/**
	 * inputs are, in order: the button, the acting account ID, the target account ID, and whether
	 * that account is followed now.
	 */
	static class FollowActionTask extends NetworkWeakAsyncTask<Object, Void, Void, UserInfoActivity> {

		public FollowActionTask(UserInfoActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final UserInfoActivity target, Object... inputs) {
			final Button button = (Button)inputs[0];
			Integer doAccountId = (Integer) inputs[1];
			Integer accountId = (Integer) inputs[2];
			final Boolean isFollowing = (Boolean)inputs[3];
			// The first argument is the wanted state, the opposite of the current one: true
			// follows and false unfollows.
			IResult result = target.accountService.follow(!isFollowing, doAccountId, accountId);
			if (result.isSuccess()){
				// Sets the user-status-changed flag so that screens which check it reload.
				target.setUserStatusChanged(true);
				if(!isFollowing){
					target.handler.post(new Runnable() {
						@Override
						public void run() {
							target.nofollowingTipText.setVisibility(View.INVISIBLE);
							button.setBackgroundResource(R.drawable.following_no_bg);
							button.setText(target.getString(R.string.UnFollow));
							// Writing the new state back into the button's bundle makes the next
							// click do the opposite action.
							button.getInputExtras(true).putBoolean("isFollowing",true);
						}
					});
				} else {
					target.handler.post(new Runnable() {
						@Override
						public void run() {
							target.nofollowingTipText.setVisibility(View.VISIBLE);
							button.setBackgroundResource(R.drawable.following_bg);
							button.setText(target.getString(R.string.Follow));
							button.getInputExtras(true).putBoolean("isFollowing",false);
						}
					});
				}
			} else {
				target.toast(result.getMessage());
			}
			return null;
		}
	}

	@InjectView(R.id.head)
	ImageView headView;
	@InjectView(R.id.nickname)
	TextView nicknameText;
	@InjectView(R.id.following)
	TextView followingsText;
	@InjectView(R.id.followers)
	TextView followersText;
	@InjectView(R.id.photos)
	TextView photosText;
	@InjectView(R.id.following_action)
	Button followingButton;
	@InjectView(R.id.nofollowing_tip)
	TextView nofollowingTipText;

	@Inject private IAccountService accountService;

	@InjectView(R.id.photo_btn)
	private LinearLayout photoBtn;
	@InjectView(R.id.following_btn)
	private LinearLayout followingBtn;
	@InjectView(R.id.follower_btn)
	private LinearLayout followerBtn;



	View.OnClickListener followListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView tv = (TextView)v;
			Integer accountId = tv.getInputExtras(false).getInt("accountId");
			User user = UserInfoActivity.this.getCurUser();
			// With no signed-in user, a tap goes to sign in instead of calling the service.
			if(user == null){
				UserInfoActivity.this.goLogin();
			} else {
				Integer doAccountId = user.getAccountId();
				Boolean isFollowing = tv.getInputExtras(false).getBoolean("isFollowing");
				new FollowActionTask(UserInfoActivity.this).execute(tv, doAccountId, accountId, isFollowing);
			}
		}
	};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Marks this list as the user's photos, the same type photoBtn passes when it opens the
		// full list.
		listType = Constants.PANOLIST_USERPHOTOS;
	}


	@Override
	protected void init() {
		setContentView(R.layout.user_info);

		initBack();

		// 初始化列表显示
		final String[] from = { "CreateTime", "RecommendCount", "CommentCount", "Thumbnail" };
		final int[] to = { R.id.pano_time, R.id.pano_collect, R.id.pano_comment, R.id.pano };
		// Keys fill views by position: CreateTime goes to pano_time, RecommendCount to
		// pano_collect, CommentCount to pano_comment and Thumbnail to pano.
		super.initList(R.id.pano_list, R.layout.pano_items, from, to, true,null);
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The profile, buttons and list are all fetched again on every resume, so follow changes
		// made on other screens show on return.
		final Integer accountId = this.getIntent().getExtras().getInt("AccountID");
		new UserInfoLoadTask(this).execute(accountId);
	}
	@Override
	protected void loadListData(Integer pagesize, Integer pageindex) {
		Integer accountId = this.getIntent().getExtras().getInt("AccountID");
		User user = this.getCurUser();
		// PanosLoadTask gets, in order, the viewer ID (null when signed out), the viewed account
		// ID, the page size and the page index.
		new PanosLoadTask(this).execute(user == null ? null : user.getAccountId(),accountId, pagesize, pageindex);
	}
	/**
	 * Called only from UserInfoLoadTask's posted runnable, so the three buttons do nothing until
	 * the profile has loaded.
	 */
	final void initListener() {
		final Integer accountId = this.getIntent().getExtras().getInt("AccountID");
		photoBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, PanoListActivity.class);
				intent.putExtra("PANOLIST_TYPE", Constants.PANOLIST_USERPHOTOS);
				intent.putExtra("AccountID",accountId);
				startActivity(intent);
			}
		});

		// Following and followers open the same FolloweringActivity for this account; isFollower
		// is false here and true for the follower button below.
		followingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, FolloweringActivity.class);
				intent.putExtra("byAccountId", accountId);
				intent.putExtra("isFollower", false);
				startActivity(intent);

			}
		});

		followerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, FolloweringActivity.class);
				intent.putExtra("byAccountId", accountId);
				intent.putExtra("isFollower", true);
				startActivity(intent);
			}
		});

	}


	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
