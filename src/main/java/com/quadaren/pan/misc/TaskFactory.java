/*
 * Runs a callback's work on an AsyncTask worker thread and hands the result back through the same
 * callback on the UI thread. StartNew builds a fresh wrapper and task for each call and returns
 * the started task. An Exception thrown by doInBackground is caught and passed to onPostExecute,
 * which gets null on success.
 */
package com.quadaren.pan.misc;

import android.os.AsyncTask;

public class TaskFactory {
    /**
     * doInBackground runs off the UI thread; onPostExecute runs after it, on the UI thread.
     */
    public interface TaskFactoryCallback {
        void doInBackground();
        void onPostExecute(Exception ex);
    }

    private TaskFactoryCallback _callback;

    private TaskFactory(TaskFactoryCallback callback) {
        _callback = callback;
    }

    public static AsyncTask StartNew(TaskFactoryCallback callback) {
        TaskFactory taskFactory = new TaskFactory(callback);
        return taskFactory.startNew();
    }

    private TaskFactoryAsyncTask startNew() {
        TaskFactoryAsyncTask taskAsync = new TaskFactoryAsyncTask();
        // An AsyncTask can execute only once, so each call builds a new one.
        taskAsync.execute();

        return taskAsync;
    }

    private class TaskFactoryAsyncTask extends AsyncTask<Void, Void, Exception> {
        private Exception _exception;

        @Override
        protected Exception doInBackground(Void... param) {
            _exception = null;

            // Only Exception is caught; an Error still propagates on the worker thread.
            try {
                _callback.doInBackground();
            }
            catch (Exception ex) {
                _exception = ex;
            }

            return _exception;
        }

        @Override
        protected void onPostExecute(Exception param) {
            _callback.onPostExecute(param);
        }
    }
}
