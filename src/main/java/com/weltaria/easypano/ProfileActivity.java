/*
 * Shows the current user's profile, with nickname, panorama, following and follower counts and a
 * head photo, plus buttons that lead to lists, profile editing, login or logout and an invite
 * dialog. Each onResume calls loadProfile, which fills the views at once from the cached user and
 * then starts ProfileLoadTask to fetch fresh account data. The task stores the result in memory
 * under "CUR_USER" and posts the updateProfile Runnable, which reads that entry back and refreshes
 * the views. The invite dialog is a pair of views, inviteDlg and inviteDlgBg, whose visibility is
 * always switched together.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class ProfileActivity extends CommonActivity {

	@InjectView(R.id.head)
	private ImageView headView;

	@InjectView(R.id.nickname)
	private TextView nickNameView;

	@InjectView(R.id.photos)
	private TextView panoCountView;

	@InjectView(R.id.followings)
	private TextView followingCountView;

	@InjectView(R.id.followers)
	private TextView followerCountView;

	@InjectView(R.id.edit)
	private Button editButton;

	@InjectView(R.id.main)
	private LinearLayout main;

	@InjectView(R.id.logout)
	private Button logout;

	@InjectView(R.id.pano_count)
	private LinearLayout panoCount;

	@InjectView(R.id.following)
	private LinearLayout following;

	@InjectView(R.id.follower)
	private LinearLayout follower;

	@InjectView(R.id.invite)
	private RelativeLayout invite;

	@InjectView(R.id.favorite)
	private RelativeLayout favorite;
	
	/**
	 * Backdrop shown with inviteDlg; every handler in this class sets both to the same visibility.
	 */
	@InjectView(R.id.invite_dlg_bg)
	private LinearLayout inviteDlgBg;

	@InjectView(R.id.invite_dlg)
	private LinearLayout inviteDlg;

	@InjectView(R.id.cancel)
	private Button cancel;

	@InjectView(R.id.sms)
	private Button sms;

	@InjectView(R.id.email)
	private Button email;

	@Inject
	private IAccountService accountService;

	/**
	 * Because this runs on each resume and not only in onCreate, coming back from login, logout or
	 * the edit screen refreshes the views.
	 */
	protected void onResume() {
		super.onResume();
		loadProfile();
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.profile);

		System.gc();

		editButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getCurUser() == null){
					goLogin();
				} else {
					Intent intent = new Intent(ProfileActivity.this, ProfileEditActivity.class);
					startActivity(intent);
				}
			}
		});

		logout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logging out only drops the cached user and opens login; loadProfile labels this
				// button Login when no user is cached, so the same tap also serves as a login
				// button.
				remove("CUR_USER");
				goLogin();
			}
		});
		
		panoCount.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// While the invite dialog is open, a tap here only closes it and does not open the
				// photo list; following and follower behave the same way.
				if (inviteDlg.getVisibility() == View.VISIBLE) {
					inviteDlg.setVisibility(View.INVISIBLE);
					inviteDlgBg.setVisibility(View.INVISIBLE);
				} else {
					if (getCurUser() == null){
						goLogin();
					} else {
						Intent intent = new Intent(ProfileActivity.this, PanoListActivity.class);
						intent.putExtra("PANOLIST_TYPE", Constants.PANOLIST_USERPHOTOS);
						startActivity(intent);
					}
				}
			}
		});
		
		following.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (inviteDlg.getVisibility() == View.VISIBLE) {
					inviteDlg.setVisibility(View.INVISIBLE);
					inviteDlgBg.setVisibility(View.INVISIBLE);
				} else {
					if (getCurUser() == null){
						goLogin();
					} else {
						Intent intent = new Intent(ProfileActivity.this, FolloweringActivity.class);
						// Opens the list for the current user's account; the following panel
						// passes isFollower false and the follower panel passes true.
						intent.putExtra("byAccountId", getCurUser().getAccountId()); 
						intent.putExtra("isFollower", false);
						startActivity(intent);
					}
				}
			}
		});
		
		follower.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (inviteDlg.getVisibility() == View.VISIBLE) {
					inviteDlg.setVisibility(View.INVISIBLE);
					inviteDlgBg.setVisibility(View.INVISIBLE);
				} else {
					if (getCurUser() == null){
						goLogin();
					} else {
						Intent intent = new Intent(ProfileActivity.this, FolloweringActivity.class);
						intent.putExtra("byAccountId", getCurUser().getAccountId()); 
						intent.putExtra("isFollower", true);
						startActivity(intent);
					}
				}
			}
		});
		
		invite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				inviteDlgBg.setVisibility(View.VISIBLE);
				inviteDlg.setVisibility(View.VISIBLE);
			}
		});

		favorite.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getCurUser() == null){
					goLogin();
				} else {
					Intent intent = new Intent(ProfileActivity.this, PanoListActivity.class);
					intent.putExtra("PANOLIST_TYPE", Constants.PANOLIST_USERCOLLECTS);
					startActivity(intent);
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				inviteDlg.setVisibility(View.INVISIBLE);
				inviteDlgBg.setVisibility(View.INVISIBLE);
			}
		});
		
		sms.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getCurUser() == null){
					goLogin();
				} else {
					inviteDlg.setVisibility(View.INVISIBLE);
					inviteDlgBg.setVisibility(View.INVISIBLE);
					
					Intent intent = new Intent(ProfileActivity.this, SmsActivity.class);
					startActivity(intent);
				}
			}
		});
		
		email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (getCurUser() == null){
					goLogin();
				} else {
					// A mailto: URI with no address leaves the recipient for the user to fill in
					// within the mail app.
					Uri uri = Uri.parse("mailto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra(Intent.EXTRA_SUBJECT, ProfileActivity.this.getResources().getString(R.string.TellFriendsEmailSubject));
					it.putExtra(Intent.EXTRA_TEXT, ProfileActivity.this.getResources().getString(R.string.TellFriendsEmailBody));
					startActivity(it);
					
					inviteDlg.setVisibility(View.INVISIBLE);
					inviteDlgBg.setVisibility(View.INVISIBLE);
				}
			}
		});
		
		// Tapping main dismisses the invite dialog.
		main.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				inviteDlg.setVisibility(View.INVISIBLE);
				inviteDlgBg.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first closes an open invite dialog and exits only when none is shown;
		// returning true consumes the event either way.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (inviteDlg.getVisibility() == View.VISIBLE) {
				inviteDlg.setVisibility(View.INVISIBLE);
				inviteDlgBg.setVisibility(View.INVISIBLE);
			} else {
				exit();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void loadProfile() {
		System.gc();

		User user = this.getCurUser();

		// With a cached user the views fill at once from it while the task fetches fresh data;
		// without one they are blanked and the head shows the nophoto image.
		if (user != null) {
			logout.setText(getResources().getString(R.string.Logout));
			updateProfile(user);
			new ProfileLoadTask(this).execute(user.getAccountId());
		} else {
			logout.setText(getResources().getString(R.string.Login));
			nickNameView.setText("");
			panoCountView.setText("");
			followingCountView.setText("");
			followerCountView.setText("");
			headView.setImageResource(R.drawable.nophoto);
		}
	}

	static class ProfileLoadTask extends NetworkWeakAsyncTask<Integer, Void, Void, ProfileActivity> {

		public ProfileLoadTask(ProfileActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final ProfileActivity target, Object... params) {
			// Fetches by the current user's id and by the id passed to execute, which loadProfile
			// sets to that same account id.
			IResult result = target.accountService.getAccount(target.getCurUser().getAccountId(), (Integer) params[0]);
			Log.e("ProfileLoadTask", result.isSuccess() + " ");
			// On failure nothing is posted, so the views keep what loadProfile showed from the
			// cache.
			if (result.isSuccess()) {
				User user = result.getData().to(User.class);
				Log.e("User Following", user.getFollowingCount().toString());
				// Storing first and then posting a Runnable that reads the entry back means the
				// views are refreshed from memory through the handler, not from this task's local
				// user.
				target.putMemory("CUR_USER", user);
				target.handler.post(target.updateProfile);
			}

			return null;
		}
	}

	/**
	 * The head photo is requested from ImageLoader under the "Photo" key, with an
	 * ImageLoadCallback built around headView.
	 */
	private void updateProfile(User user) {
		nickNameView.setText(user.getNickName());
		panoCountView.setText(user.getPanoCount().toString());
		followingCountView.setText(user.getFollowingCount().toString());
		followerCountView.setText(user.getFollowerCount().toString());
		ImageLoader.getInstance().loadImage("Photo", user.getPhoto(), new ImageLoadCallback(headView));
	}

	/**
	 * Shares its name with the updateProfile method; this field is the Runnable that
	 * ProfileLoadTask posts.
	 */
	final Runnable updateProfile = new Runnable() {
		public void run() {
			final User user = (User) getMemory("CUR_USER");
			updateProfile(user);
		}
	};
}
