/*
 * AsyncTask base that holds its target only weakly. Each lifecycle step fetches the target and
 * calls the matching subclass hook only while the target has not been collected, passing it in so
 * subclasses need keep no strong reference.
 */
package com.qn.device.util;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakAsyncTask<Params, Progress, Result, WeakTarget>
        extends AsyncTask<Params, Progress, Result>{

    protected final WeakReference<WeakTarget> targetRef;

    public WeakAsyncTask(WeakTarget target) {
        super();
        targetRef = new WeakReference<WeakTarget>(target);
    }

    protected abstract Result doWork(WeakTarget target, Params... params);

    protected abstract void onStart(WeakTarget target);

    protected abstract void onFinish(WeakTarget target, Result result);

    @Override
    protected Result doInBackground(Params... params) {

        final WeakTarget target = targetRef.get();
        if (target != null) {

            return doWork(target, params);

        } else {

            // With the target gone no work runs and the result is null; onPostExecute then skips
            // onFinish if the target is still gone.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onPostExecute(Result result) {

        final WeakTarget target = targetRef.get();
        if (target != null) {

            onFinish(target, result);
        }
    }

    @Override
    protected void onPreExecute() {

        final WeakTarget target = targetRef.get();
        if (target != null) {

            onStart(target);

        }
    }
}
