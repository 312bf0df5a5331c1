package com.calroren.paintbynumber;

import android.os.Handler;
import android.os.Looper;

/**
 * Small task base: execute runs onPreExecute on the caller's thread, doInBackground on a worker
 * thread, then onPostExecute with its result on the main thread.
 */
public abstract class MyAsyncTask<Params, Progress, Result> {

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final void execute(final Params... params) {
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }).start();
    }
}
