/*
 * Registration screen: the register button checks the email format and the password pair, then
 * hands account, password and nickname to RegisterTask, which calls the account service. While a
 * request is pending the button is disabled and a progress bar shown. Each path, including a
 * validation failure and an exception in the task, re-enables the button and hides the progress;
 * only a successful registration shows the activation notice.
 */
package com.weltaria.easypano;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weltaria.easypano.net.NetworkWeakAsyncTask;
import com.weltaria.easypano.service.IAccountService;
import com.weltaria.easypano.service.IResult;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.InjectView;

public class RegisterActivity extends CommonActivity {
	@InjectView(R.id.reg_register)
	Button registerButton;
	@InjectView(R.id.reg_account)
	private EditText accountEdit;
	@InjectView(R.id.reg_password)
	private EditText passwordEdit;
	@InjectView(R.id.reg_confirm_password)
	private EditText confirmPasswordEdit;
	@InjectView(R.id.reg_nickname)
	private EditText nicknameEdit;
	@InjectView(R.id.active_info)
	TextView activeInfo;
	@InjectView(R.id.progress)
	ProgressBar progress;
	@Inject
	private IAccountService accountService;
	
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.register);
        
        
        OnClickListener listener = new ButtonOnClickListener();
        registerButton.setOnClickListener(listener);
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
    private class ButtonOnClickListener implements OnClickListener{

		public void onClick(View v) {
			
			if(v==registerButton){
				// The old activation notice is hidden and the button disabled so a second tap
				// cannot start another request while one is pending.
				activeInfo.setVisibility(View.INVISIBLE);
				progress.setVisibility(View.VISIBLE);
				registerButton.setEnabled(false);
				String account = accountEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				String confirmPassword = confirmPasswordEdit.getText().toString();
				String nickname = nicknameEdit.getText().toString();
				
	            // Validation failures undo the pending state at once, since no task will run to do
	            // it.
	            if(!checkEmail(account))
	            {
	            	alert(RegisterActivity.this.getResources().getString(R.string.Email_Format_Error));
	            	registerButton.setEnabled(true);
	            	progress.setVisibility(View.INVISIBLE);
	            }
	            else if (password==null || password.trim().length()==0
	            		|| confirmPassword==null || confirmPassword.trim().length()==0
	            		|| !confirmPassword.trim().equals(password.trim()))
	            {
	            	alert(RegisterActivity.this.getResources().getString(R.string.Password_Confirmation_Error));
	            	registerButton.setEnabled(true);
	            	progress.setVisibility(View.INVISIBLE);
	            }
	            else{        
	                    new RegisterTask(RegisterActivity.this).execute(account, password, nickname);				
	            }
			}
		}
    }
    
	/**
	 * Runs the register call and reports the outcome; view changes are queued through the
	 * activity's handler rather than made directly.
	 */
	static class RegisterTask extends NetworkWeakAsyncTask<Object, Void, Void, RegisterActivity>
	{
		public RegisterTask(RegisterActivity target)
		{
			super(target);
		}

		@Override
		protected Void doTask(final RegisterActivity target, Object... arg) {
			String account=(String)arg[0];
			String password=(String)arg[1];
			String nickname=(String)arg[2];
			Map<String, Object> model = new HashMap<String, Object>();
            model.put("account", account);
            model.put("password", password);
            model.put("nickname", nickname);
            IResult result = target.accountService.register(model);
            // The toast shows the server's message on failure and a fixed Success text otherwise.
            if(!result.isSuccess()){
            	target.toast(result.getMessage());
            }
            else{
            	target.toast("Success");
            }
            if(result.isSuccess()){
            	
            	// Success restores the button and progress bar and also reveals the activation
            	// notice.
            	target.handler.post(new Runnable(){
            		public void run(){
            			target.registerButton.setEnabled(true);
            			target.progress.setVisibility(View.INVISIBLE);
            			target.activeInfo.setVisibility(View.VISIBLE);
            		}
            	});
            }
            else{
            	target.handler.post(new Runnable(){
            		public void run(){
            			target.registerButton.setEnabled(true);
            			target.progress.setVisibility(View.INVISIBLE);
            		}
            	});
            }
            return null;
		}
		/**
		 * Runs when the task ends with an exception; it only restores the button and progress bar,
		 * with no message shown.
		 */
		@Override
        protected void handleException(Exception e, final RegisterActivity target)
        {
			target.handler.post(new Runnable(){
        		public void run(){
        			target.registerButton.setEnabled(true);
        			target.progress.setVisibility(View.INVISIBLE);
        		}
        	});
        }
	}
	
}
