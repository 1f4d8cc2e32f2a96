/*
 * Edits one text value and returns it to the screen that started this one. Tapping done puts the
 * text on the launching intent as the "value" extra, sets result code 1001 and closes the screen.
 */
package com.weltaria.easypano;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

public class TextEditActivity extends CommonActivity {
	@InjectView(R.id.edit)
	private EditText edit;
	@InjectView(R.id.done)
	private Button done;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.text_edit);
		
		initBack();
		
		Bundle extras = this.getIntent().getExtras();
		final String name = extras.getString("name");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = edit.getText().toString();
				getIntent().putExtra("value", value);
				// The result code is 1001 rather than RESULT_OK, so a caller that checks for
				// RESULT_OK won't pick up the value.
				setResult(1001, getIntent());
				finish();
			}
		});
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
