/*
 * Shows a waiting message and runs a callback taken from the intent on a background task, passing
 * this activity to the callback.
 */
package com.weltaria.easypano;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import roboguice.inject.InjectView;

public class DoingActivity extends CommonActivity {
	
	public final static String MESSAGE = "MESSAGE";
	
	@InjectView(R.id.doing_text)
	private TextView doingText;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.doing);
		
		Bundle bundle = this.getIntent().getExtras();
		
		// getExtras must be non-null here. An intent built by CommonActivity.doing carries both
		// extras.
		doingText.setText(bundle.getString(MESSAGE));
		
		// Read from the intent, so a screen made again (a turn, a restored process) runs it too;
		// if none is found, the screen throws.
		ICallback call = (ICallback) bundle.getSerializable(ICallback.CALL);
		
		if(call == null)
			throw new ActivityException("The call of DoingActivity is null.");
		
		new CallbackTask().execute(call);
	}
	

	class CallbackTask extends AsyncTask<ICallback, Integer, Long> {

           @Override  
           protected Long doInBackground(ICallback... params) {  
        	 
        	   ICallback call = params[0]; 
        	 
        	   // The callback runs on the worker thread, so any view work it does must go through
        	   // the handler, as toast does.
        	   call.call(DoingActivity.this);
              
            	   return null;
           }
           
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
