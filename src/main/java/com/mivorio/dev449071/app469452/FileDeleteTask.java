package com.mivorio.dev449071.app469452;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to the callback on the main thread.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onDeleteResult(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // Only the first path is used; false when the file was missing or could not be deleted.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // Runs on the main thread, so the callback may touch views.
    callback.onDeleteResult(success);
  }
}
