/*
 * Adapts AsyncTask to four no-argument hooks. execute marks the task RUNNING and hands each step
 * to a fresh AsyncTask. The task becomes FINISHED once the post-execute or cancel hook returns or
 * throws. Subclasses must implement all four hooks, even as empty ones.
 */
package com.wellaren.thread;

import android.os.AsyncTask;

/**
 * Runs doInBackground off the main thread and the other steps on it, one task after another.
 */
public abstract class BackgroundTask {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * volatile, so a read from any thread sees the latest state.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected abstract void onCancelled();

    public final void execute() {
        status = Status.RUNNING;
        // Each execute builds a new AsyncTask, and the default AsyncTask.execute queues on a
        // single serial executor, which is why tasks run one after another.
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected void onPreExecute() {
                BackgroundTask.this.onPreExecute();
            }

            @Override
            protected Object doInBackground(Void... voids) {
                return BackgroundTask.this.doInBackground();
            }

            @Override
            protected void onPostExecute(Object result) {
                try {
                    BackgroundTask.this.onPostExecute(result);
                } finally {
                    status = BackgroundTask.Status.FINISHED;
                }
            }

            @Override
            protected void onCancelled() {
                try {
                    BackgroundTask.this.onCancelled();
                } finally {
                    status = BackgroundTask.Status.FINISHED;
                }
            }
        }.execute();
    }
}
