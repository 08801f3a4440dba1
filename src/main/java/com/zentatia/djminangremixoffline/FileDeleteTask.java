package com.zentatia.djminangremixoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports
 * on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // An empty path list counts as failure.
        boolean success = paths.length > 0;
        for (String path : paths) {
            // delete() is evaluated before the success flag, so every path is tried even after a
            // failure. A null path counts as failed.
            success = path != null && new File(path).delete() && success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
