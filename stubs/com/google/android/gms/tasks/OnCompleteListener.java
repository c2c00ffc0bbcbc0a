// Stand-in for Google Play services' OnCompleteListener (Google Sign-In needs Play services on the
// device and Google's servers). Only what the plug-in calls.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
  void onComplete(Task<TResult> task);
}
