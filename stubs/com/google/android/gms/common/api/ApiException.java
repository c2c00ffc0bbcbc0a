// Stand-in for Google Play services' ApiException (Google Sign-In needs Play services on the device
// and Google's servers). Only what the plug-in calls.
package com.google.android.gms.common.api;

/** A failed call, with its status code (4 SIGN_IN_REQUIRED, 12501 SIGN_IN_CANCELLED, ...). */
public class ApiException extends Exception {
  private final int statusCode;

  public ApiException(int statusCode) {
    super(String.valueOf(statusCode));
    this.statusCode = statusCode;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
