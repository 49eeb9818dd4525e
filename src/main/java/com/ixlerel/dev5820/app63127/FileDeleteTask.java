package com.ixlerel.dev5820.app63127;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file on a worker thread and reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. False when the file was not there or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // AsyncTask runs this on the main thread, so the callback may touch the UI.
        callback.onResult(deleted);
    }
}
