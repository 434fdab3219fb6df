/*
 * Runs a background job after checking connectivity. With no network it shows a connection error
 * and cancels before any work starts. Otherwise runInBackground does the work, and any exception
 * it throws is printed and turned into a null result.
 */
package com.eltevio.radio.mobile.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.eltevio.radio.mobile.android.util.RadioUtils;

/**
 * Base asynchronous task which informs the user when there is no internet
 * connection.
 */
public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    protected final Context context;
    protected String subtitle;
    protected String summary;

    protected ContextAsyncTask(Context context, String subtitle, String summary) {
        this.context = context;
        this.subtitle = subtitle;
        this.summary = summary;
    }

    @Override
    protected Result doInBackground(Params... args) {
        try {
            return runInBackground(args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected abstract Result runInBackground(Params... args);

    @Override
    protected void onPostExecute(Result result) {
    }

    @Override
    protected void onPreExecute() {
        if (!RadioUtils.isNetworkAvailable(context)) {
            RadioUtils.showConnectionError(context);

            // Ignore further processing
            super.cancel(false);
            // Cancelling alone would skip onPostExecute, so it is called directly with null to let
            // subclasses end their flow the same way as a failed run.
            onPostExecute(null);
        }
    }
}
