package com.weltaria.easypano;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.mobclick.android.MobclickAgent;

/**
 * Entry screen with a login tab and a register tab, switched by two radio buttons.
 */
public class IndexActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * The view represent the tab host.
	 */
	private TabHost mHost;

	/**
	 * The intents of the login and register activities.
	 */
	private Intent loginIntent, regIntent;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.index_menu);

		loginIntent = new Intent(this, LoginActivity.class);
		regIntent = new Intent(this, RegisterActivity.class);
		
		// mHost is assigned in setupIntent, so no radio may change state before it runs.
		initRadios();
		setupIntent();
	}

	/**
	 * Init the radios.
	 */
	private void initRadios() {
		((RadioButton) findViewById(R.id.login_button)).setOnCheckedChangeListener(this);
		((RadioButton) findViewById(R.id.reg_button)).setOnCheckedChangeListener(this);
	}

	/**
	 * Handle the check event for radio button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the newly checked radio acts; the unchecked event from the other radio is ignored.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.login_button:
				// These tags must match those passed to buildTabSpec in setupIntent.
				mHost.setCurrentTabByTag("login_tab");
				break;
			case R.id.reg_button:
				mHost.setCurrentTabByTag("reg_tab");
				break;
			}
		}
	}

	/**
	 * Setup the intent.
	 */
	private void setupIntent() {
		this.mHost = getTabHost();
		// Add the login and register activities.
		mHost.addTab(buildTabSpec("login_tab", R.string.MyNetwork, R.drawable.tbcommunity, this.loginIntent));
		mHost.addTab(buildTabSpec("reg_tab", R.string.Camera, R.drawable.tbcamera, this.regIntent));
	}
	
	/**
	 * Paired with onResume for MobclickAgent session tracking.
	 */
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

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
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		return this.mHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}
}
