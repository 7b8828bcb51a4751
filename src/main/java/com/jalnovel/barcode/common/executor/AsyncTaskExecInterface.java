package com.jalnovel.barcode.common.executor;

import android.os.AsyncTask;

/**
 * Interface for running an AsyncTask.
 */
public interface AsyncTaskExecInterface {

  /**
   * Executes the task.
   */
  <T> void execute(AsyncTask<T,?,?> task, T... args);
}
