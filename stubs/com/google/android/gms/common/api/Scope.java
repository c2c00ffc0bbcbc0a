// Stand-in for Google Play services' Scope (Google Sign-In needs Play services on the device and
// Google's servers). Only what the plug-in calls.
package com.google.android.gms.common.api;

import java.io.Serializable;

/** An OAuth scope, such as "email". */
public final class Scope implements Serializable {
  private final String scopeUri;

  public Scope(String scopeUri) {
    this.scopeUri = scopeUri;
  }

  @Override
  public String toString() {
    return scopeUri;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Scope && scopeUri.equals(((Scope) other).scopeUri);
  }

  @Override
  public int hashCode() {
    return scopeUri.hashCode();
  }
}
