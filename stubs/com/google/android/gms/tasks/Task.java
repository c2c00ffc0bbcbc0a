// Stand-in for Google Play services' Task (Google Sign-In needs Play services on the device and
// Google's servers). Only what the plug-in calls: the stand-in's tasks are complete when made.
package com.google.android.gms.tasks;

import android.app.Activity;

public class Task<TResult> {
  private final TResult result;
  private final Exception exception;

  private Task(TResult result, Exception exception) {
    this.result = result;
    this.exception = exception;
  }

  public static <TResult> Task<TResult> forResult(TResult result) {
    return new Task<>(result, null);
  }

  public static <TResult> Task<TResult> forException(Exception exception) {
    return new Task<>(null, exception);
  }

  /** Calls the listener on the activity's UI thread. */
  public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
    activity.runOnUiThread(() -> listener.onComplete(this));
    return this;
  }

  /** The result, or the task's exception when it is of the given type. */
  public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
    if (exception == null) return result;
    if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
    throw new IllegalStateException(exception);
  }
}
