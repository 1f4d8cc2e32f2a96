/*
 * Runs an AsyncTask that holds its target only through a WeakReference, so a pending task does not
 * keep the target reachable. Each lifecycle hook fetches the target and forwards to the overload
 * that takes it only while it is still alive. Once the target is gone, the pre and post hooks do
 * nothing and doInBackground returns null. Subclasses implement doInBackground(target, params).
 */
package com.weltaria.easypano.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
    extends AsyncTask<Params, Progress, Result> {

    protected WeakReference<WeakTarget> mTarget;

    public WeakAsyncTask(WeakTarget target) {
        mTarget = new WeakReference<WeakTarget>(target);
    }

    @Override
    protected final void onPreExecute() {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPreExecute(target);
        }
    }

    @Override
    protected final Result doInBackground(Params... params) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            return doInBackground(target, params);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Result result) {
        WeakTarget target = mTarget.get();
        if (target != null) {
            onPostExecute(target, result);
        }
    }

    protected abstract Result doInBackground(WeakTarget target, Params... params);

    protected void onPreExecute(WeakTarget target) {}
    protected void onPostExecute(WeakTarget target, Result result) {}
}
