package com.weltaria.easypano;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class SmsActivity extends CommonActivity {
	public static final String ACTION_SMS_SENT = "com.weltaria.easypano.SMS_SENT_ACTION";
	@InjectView(R.id.content)
	private EditText contentEdit;
	@InjectView(R.id.receiver)
	private EditText receiverEdit;
	@InjectView(R.id.done)
	private Button done;
	/**
	 * Called once for each part of a sent message, because one sent-intent is given per part. The
	 * screen stays until the first result comes and closes after its toast.
	 */
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = null;
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					message = "Send message success!";
					break;
				default:
					message = "Send message faield!";
					break;
			}
			Toast.makeText(SmsActivity.this, message, Toast.LENGTH_LONG).show();
			finish();
		}
	};

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.sms);
		
		// Registered here and unregistered in onDestroy. The two calls must stay paired.
		registerReceiver(smsReceiver, new IntentFilter(ACTION_SMS_SENT));
		initBack();
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String receiver = receiverEdit.getText().toString();
				String content = contentEdit.getText().toString();
				SmsManager sm = SmsManager.getDefault();
				ArrayList<String> messages = sm.divideMessage(content);
				ArrayList<PendingIntent> intents = new ArrayList<PendingIntent>();
				// Gives exactly one PendingIntent per part from divideMessage, so the two lists
				// have the same size.
				for (int i = 0; i < messages.size(); i++) {
					intents.add(PendingIntent.getBroadcast(SmsActivity.this, 0, new Intent(ACTION_SMS_SENT), 0));
				}
				// A null delivery-intent list means only the send result is reported, not
				// delivery.
				// An empty receiver or message is refused at once, and the screen stays to mend it.
				try {
					sm.sendMultipartTextMessage(receiver, null, messages, intents, null);
				} catch (IllegalArgumentException e) {
					toast(e.getMessage());
				}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(smsReceiver);
	}
}
