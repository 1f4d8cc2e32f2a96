/*
 * Builds a TabActivity with three tabs, each showing an activity started from its own intent, and
 * switches tabs from three radio buttons instead of the tab indicators. A newly checked button
 * selects its tab by tag. The intents are built first because setupIntent hands them to the tabs.
 * mHost is set only in setupIntent, so onCheckedChanged relies on onCreate having finished.
 */
package com.weltaria.easypano;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.mobclick.android.MobclickAgent;

/**
 * The launcher: Community, Camera and Profile tabs, switched by three radio buttons.
 */
public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	private TabHost mHost;

	/**
	 * Built once in onCreate; each becomes the content of one tab.
	 */
	private Intent homeIntent, postIntent, profileIntent;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_menu);

		homeIntent = new Intent(this, HomeActivity.class);
		postIntent = new Intent(this, PostPanoramaActivity.class);
		profileIntent = new Intent(this, ProfileActivity.class);

		// Listeners go on before mHost exists, but they fire only on a later change of check
		// state, and by then setupIntent has set mHost.
		initRadios();
		setupIntent();
	}

	private void initRadios() {
		((RadioButton) findViewById(R.id.radio_button0)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button1)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.radio_button2)).setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// An uncheck also arrives here with isChecked false; it is ignored, so only the newly
		// checked button switches the tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			// These tags must match the ones given to buildTabSpec in setupIntent.
			case R.id.radio_button0:
				mHost.setCurrentTabByTag("home_tab");
				break;
			case R.id.radio_button1:
				mHost.setCurrentTabByTag("post_tab");
				break;
			case R.id.radio_button2:
				mHost.setCurrentTabByTag("profile_tab");
				break;
			}
		}
	}

	private void setupIntent() {
		mHost = getTabHost();
		// home_tab is added first, so it is the tab shown at start.
		mHost.addTab(buildTabSpec("home_tab", R.string.Community, R.drawable.tbcommunity, homeIntent));
		mHost.addTab(buildTabSpec("post_tab", R.string.Camera, R.drawable.tbcamera, postIntent));
		mHost.addTab(buildTabSpec("profile_tab", R.string.Profile, R.drawable.tbprofile, profileIntent));
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * The label and icon come from resources; the tag is what onCheckedChanged switches by.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, Intent content) {
		return mHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}
}
