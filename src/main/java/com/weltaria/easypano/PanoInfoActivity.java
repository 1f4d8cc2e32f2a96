/*
 * Shows one panorama's details above its comment list, relying on CommentListActivity for paging
 * with a header view inflated in init. Each resume starts PanoInfoLoadTask for the "PanoID" extra
 * and reloads comment page 1. The task fetches the panorama, fills the header through the
 * activity's handler, wires taps on the avatar, name and preview, and starts image loads for the
 * avatar and thumbnail. The comment and recommend buttons send a signed-out user to goLogin; a
 * signed-in user opens CommentActivity or runs RecommendTask.
 */
package com.weltaria.easypano;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.entity.User;
import com.weltaria.easypano.gl.RenderView;
import com.weltaria.easypano.net.ImageLoadCallback;
import com.weltaria.easypano.net.ImageLoader;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IPanoService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

/**
 * 全景信息。
 * 
 */
public class PanoInfoActivity extends CommentListActivity {

	@Inject
	private IPanoService panoService;
	Button recommendButton;
	Button commentButton;
	ImageView headView;
	TextView titleView;
	TextView timeView;
	TextView descrView;
	private ImageView panoView;
	private RenderView renderView;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.e("PanoInfoActivity", "onCreate gc>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		// Requests garbage collection explicitly, here and in onDestroy, with an error-level log
		// line each time.
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e("PanoInfoActivity", "onDestroy gc>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		System.gc();
	}

	public static final int REQUEST_PLAY = 11;

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Header widgets are looked up in the inflated listHead, not in the activity layout. The
	 * header reaches the list through initList.
	 */
	protected void init() {
		this.setContentView(R.layout.pano_info);
		super.initBack();
		String[] froms = new String[] { "CreateTime", "CommentDetail", "NickName" };
		int[] tos = new int[] { R.id.comment_time, R.id.comment_detail, R.id.nickname };

		LayoutInflater mInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View listHead = mInflater.inflate(R.layout.pano_info_head, list, false);
		super.initList(R.id.comment_list, R.layout.comments_item, froms, tos, true, listHead);
		headView = (ImageView) listHead.findViewById(R.id.user_head);
		panoView = (ImageView) listHead.findViewById(R.id.pano);
		titleView = (TextView) listHead.findViewById(R.id.pano_title);
		descrView = (TextView) listHead.findViewById(R.id.pano_descr);
		timeView = (TextView) listHead.findViewById(R.id.pano_time);
		recommendButton = (Button) listHead.findViewById(R.id.recommend);
		commentButton = (Button) listHead.findViewById(R.id.comment);

		// Bundle.getInt yields 0 when an extra is missing, so these are never null; getExtras
		// itself has to be non-null.
		final Integer panoId = getIntent().getExtras().getInt("PanoID");
		final Integer accountId = getIntent().getExtras().getInt("AccountID");
		commentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = getCurUser();
				if (user == null) {
					goLogin();
				} else {
					Intent intent = new Intent(PanoInfoActivity.this,
							CommentActivity.class);
					intent.putExtra("PanoID", panoId);
					intent.putExtra("AccountID", accountId);
					startActivity(intent);
				}
			}
		});
		recommendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				User user = getCurUser();
				if (user == null) {
					goLogin();
				} else {
					// Arguments go in the order RecommendTask reads them: the signed-in account,
					// the panorama owner's account from the intent, and the panorama ID.
					new RecommendTask(PanoInfoActivity.this).execute(user == null ? null : user
							.getAccountId(), accountId, panoId);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		User user = getCurUser();
		// Runs on every resume, so returning from CommentActivity or the player refreshes the
		// counts and comments.
		Integer panoId = getIntent().getExtras().getInt("PanoID");
		new PanoInfoLoadTask(this).execute(user == null ? null : user
				.getAccountId(), panoId);
		// Resets page before loading so that later paging continues from the reloaded first page.
		page = 1;
		loadListData(PAGE_SIZE, 1);
	}

	static class PanoInfoLoadTask extends
			NetworkWeakAsyncTask<Object, Void, Void, PanoInfoActivity> {
		public PanoInfoLoadTask(PanoInfoActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(final PanoInfoActivity target, Object... params) {
			Integer doAccountId = (Integer) params[0];
			final Integer panoId = (Integer) params[1];
			final IResult result = target.panoService.getPano(doAccountId,
					panoId);
			// A null result or any other failure leaves the header unchanged; only a user-key
			// error redirects to login.
			if (result != null && result.isSuccess()) {
				final String panoPath = result.getData().getUrl("PanoPathSmall");
				final String panoModel = result.getData().getUrl("PanoModel");
				final String nickName = result.getData().getString("NickName");
				final String head = result.getData().getUrl("Photo");
				final String panoDescr = result.getData().getString("PanoDetail");
				final String panoThumnail = result.getData().getUrl("Thumbnail");
				String createTime = result.getData().getUrl("CreateTime");
				final Integer recommendCount = result.getData().getInt(
						"RecommendCount");
				final Integer commentCount = result.getData().getInt(
						"CommentCount");
				final Boolean isRecommend = result.getData().getBoolean(
						"IsRecommend");
				// This AccountID is the panorama owner's as returned by the server; the avatar,
				// name and preview taps pass it on.
				final Integer accountId = result.getData().getInt("AccountID");
				final String ct = target.convertTime(createTime);
				// All view updates and listeners are set inside the posted Runnable, while the
				// image loads below are started directly from the task.
				target.handler.post(new Runnable() {
					public void run() {
						target.titleView.setText(nickName);
						target.descrView.setText(panoDescr);
						target.timeView.setText(ct);
						target.recommendButton.setText(recommendCount
								.toString());
						target.commentButton
								.setText(commentCount.toString());
						// The background is chosen by the server's IsRecommend flag.
						if (isRecommend) {
							target.recommendButton.setBackgroundResource(R.drawable.collect_yes_btn);
						} else {
							target.recommendButton.setBackgroundResource(R.drawable.collect_no_btn);
						}
						// 点击事件
						target.headView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(target,
												UserInfoActivity.class);
										intent.putExtra("AccountID",
												accountId);
										target.startActivity(intent);
									}
								});
						// 点击事件
						target.titleView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										Intent intent = new Intent(target,
												UserInfoActivity.class);
										intent.putExtra("AccountID",
												accountId);
										target.startActivity(intent);
									}
								});
						target.panoView.setOnClickListener(new View.OnClickListener() {
							// Per-listener throttle: a tap opens the player only if more than 2000
							// ms have passed since the last accepted tap, so taps at T, T+1500 and
							// T+2500 open, skip and open. Each load installs a new listener, which
							// restarts the timer after every resume.
							long lastClickTime = 0;
							public void onClick(View v) {
								long time = System.currentTimeMillis();
								if (time - lastClickTime > 2000){
									lastClickTime = time;
								} else {
									return;
								}
								Intent intent = new Intent(target,
										PanoPlayActivity.class);
								intent.putExtra("PanoPathSmall", panoPath);
								intent.putExtra("PanoModel", panoModel);
								intent.putExtra("AccountID", accountId);
								intent.putExtra("PanoID", panoId);
								target.startActivity(intent);
							}
						});
					}
				});
				ImageLoader.getInstance().loadImage("Photo", head,
						new ImageLoadCallback(target.headView));
				ImageLoader.getInstance().loadImage("Thumbnail", panoThumnail,
						new ImageLoadCallback(target.panoView), 1);
			} else if (result != null && result.isUserKeyError()) {
				target.goLogin();
			}
			return null;
		}
	}

	static class RecommendTask extends
			NetworkWeakAsyncTask<Object, Void, Void, PanoInfoActivity> {
		public RecommendTask(PanoInfoActivity target) {
			super(target);
		}

		@Override
		protected Void doTask(PanoInfoActivity target, Object... params) {
			Integer doAccountId = (Integer) params[0];
			Integer byAccountId = (Integer) params[1];
			Integer panoId = (Integer) params[2];
			IResult result = target.panoService.recommendPano(doAccountId,
					byAccountId, panoId);
			// Success and failure both end in a toast. A server message of "recommended", after
			// trimming, is swapped for the localized string; any other message is shown as it is.
			if (result.isSuccess()) {
				target.toast(target.getResources().getString(R.string.RecommendSuccess));
			} else {
				String msg = result.getMessage();
				if (msg != null) {
					msg = msg.trim();
				}
				if ("recommended".equals(msg)) {
					msg = target.getResources().getString(R.string.recommended);
				}
				target.toast(msg);
			}
			return null;
		}
	}
}
