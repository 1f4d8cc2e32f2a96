/*
 * Runs a caller-supplied network job for a weakly held target and turns any failure into a toast.
 * doInBackground passes the target and parameters to the subclass's doTask. If doTask throws,
 * handleException reports the error through the target and the task yields a null result.
 */
package com.weltaria.easypano.net;

import com.weltaria.easypano.CommonActivity;
import com.weltaria.easypano.R;
import com.weltaria.easypano.util.WeakAsyncTask;

/**
 * 使用针对网络操作的弱引用异步后台运行Task模式
 */
public abstract class NetworkWeakAsyncTask<Params extends Object, Progress extends Object, Result extends Object, WeakTarget extends Object>
	extends WeakAsyncTask<Params, Progress, Result, WeakTarget> {

	public NetworkWeakAsyncTask(WeakTarget target) {
		super(target);
	}

	@Override
	protected Result doInBackground(WeakTarget target, Params... params) {
		
		Result result = null;
		
		try {
			
			// Params are passed on as a plain Object array, so doTask can take untyped varargs.
			result = doTask(target, (Object[])params);
			
		} catch (Exception e) {
			
			handleException(e, target);
			
		}
		
		// Null here means either that doTask returned null or that it threw.
		return result;
		
	}
	
	/**
	 * target must be a CommonActivity or the cast throws. EXCEPTION_IO shows the localized
	 * connection-failure text; any other error shows the exception message.
	 */
	protected void handleException(Exception e, WeakTarget target) {
		
		if(e instanceof DataAccessException){
			DataAccessException de = (DataAccessException)e;
			CommonActivity ca = (CommonActivity) target;
			if(de.getStatusCode() == DataAccessException.EXCEPTION_IO){
				ca.toast(ca.getResources().getString(R.string.ConnectFail));
			} else {
				ca.toast(e.getMessage());
			}
		} else {
			CommonActivity ca = (CommonActivity) target;
			ca.toast(e.getMessage());
		}
		e.printStackTrace();
	}

	protected abstract Result doTask(WeakTarget target, Object... params);

}
