package com.weltaria.easypano;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.weltaria.easypano.util.Constants;
import com.mobclick.android.MobclickAgent;

/**
 * 登陆首页
 */
public class HomeActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * The view represent the tab host.
	 */
	private TabHost mHost;

	/**
	 * The intents of the tab activities.
	 */
	private Intent subIntent, peopleIntent,searchIntent, pictureIntent , mapIntent;

	/**
	 * The five tab intents are built before setupIntent, which hands each one to its tab.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.home_menu);

		subIntent = new Intent(this, SubscriptionActivity.class);
		pictureIntent = new Intent(this, PanoListActivity.class);
		pictureIntent.putExtra("PANOLIST_TYPE", Constants.PANOLIST_PHOTO);
		peopleIntent = new Intent(this, PeopleActivity.class);
		mapIntent = new Intent(this, PanoMapActivity.class);
		searchIntent = new Intent(this, SearchActivity.class);

		// mHost is only assigned inside setupIntent, so no radio may change state before that call
		// returns.
		initRadios();
		setupIntent();
	}

	/**
	 * Init the radios.
	 */
	private void initRadios() {
		((RadioButton) this.findViewById(R.id.sub_button))
				.setOnCheckedChangeListener(this);
		((RadioButton) this.findViewById(R.id.people_button))
				.setOnCheckedChangeListener(this);
		((RadioButton) this.findViewById(R.id.picture_button))
				.setOnCheckedChangeListener(this);
		((RadioButton) this.findViewById(R.id.map_button))
				.setOnCheckedChangeListener(this);
		((RadioButton) this.findViewById(R.id.search_button))
				.setOnCheckedChangeListener(this);
	}

	/**
	 * Handle the check event for radio button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Checking one radio also fires an unchecked event for the previous one; only the checked
		// event switches tabs, so each switch happens once.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.map_button:
				// These tags must match the ones registered in setupIntent, or the tab does not
				// change.
				mHost.setCurrentTabByTag("map_tab");
				break;
			case R.id.sub_button:
				mHost.setCurrentTabByTag("sub_tab");
				break;
			case R.id.people_button:
				mHost.setCurrentTabByTag("people_tab");
				break;
			case R.id.picture_button:
				mHost.setCurrentTabByTag("picture_tab");
				break;
			case R.id.search_button:
				mHost.setCurrentTabByTag("search_tab");
				break;
			}

		}
	}

	/**
	 * Setup the intent.
	 */
	private void setupIntent() {
		this.mHost = getTabHost();
		// Add the sub activity.
		mHost.addTab(buildTabSpec("sub_tab", R.string.MyNetwork,
				R.drawable.tbcommunity, this.subIntent));
		// Add the people activity.
		mHost.addTab(buildTabSpec("people_tab", R.string.Camera,
				R.drawable.tbcamera, this.peopleIntent));
		// Add the picture activity.
		mHost.addTab(buildTabSpec("picture_tab", R.string.Camera,
				R.drawable.tbprofile, this.pictureIntent));
		// Add the map activity.
		mHost.addTab(buildTabSpec("map_tab", R.string.Camera,
				R.drawable.tbprofile, this.mapIntent));
		// Add the search activity.
		mHost.addTab(buildTabSpec("search_tab", R.string.Camera,
				R.drawable.tbprofile, this.searchIntent));
		
		
	}

	/**
	 * Paired with onResume so MobclickAgent sees each visible session of this screen.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 在友盟分析前置
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Create the tab.
	 * 
	 * @param tag
	 *            The tag.
	 * @param resLabel
	 *            The resource label.
	 * @param resIcon
	 *            The resource icon.
	 * @param content
	 *            The intent instance.
	 * @return The tab.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel,
			int resIcon, final Intent content) {
		// Relies on mHost already being set by setupIntent.
		return this.mHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon)).setContent(content);
	}
}
