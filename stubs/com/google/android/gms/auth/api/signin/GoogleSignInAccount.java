// Stand-in for Google Sign-In's account (Google Sign-In needs Play services on the device and
// Google's servers). Only what the plug-in calls, and a public constructor for whoever plays the
// account picker.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import com.google.android.gms.common.api.Scope;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Serializable here, so the picker's result intent can carry it with putExtra; the Play services
 * account is Parcelable instead.
 */
public class GoogleSignInAccount implements Serializable {
  private final String id;
  private final String displayName;
  private final String givenName;
  private final String familyName;
  private final String email;
  private final String photoUrl;
  private final String idToken;
  private final String serverAuthCode;
  private final String[] grantedScopes;

  public GoogleSignInAccount(String id, String displayName, String givenName, String familyName,
      String email, String photoUrl, String idToken, String serverAuthCode, String... grantedScopes) {
    this.id = id;
    this.displayName = displayName;
    this.givenName = givenName;
    this.familyName = familyName;
    this.email = email;
    this.photoUrl = photoUrl;
    this.idToken = idToken;
    this.serverAuthCode = serverAuthCode;
    this.grantedScopes = grantedScopes;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getGivenName() {
    return givenName;
  }

  public String getFamilyName() {
    return familyName;
  }

  public String getEmail() {
    return email;
  }

  public Uri getPhotoUrl() {
    return photoUrl == null ? null : Uri.parse(photoUrl);
  }

  public String getIdToken() {
    return idToken;
  }

  public String getServerAuthCode() {
    return serverAuthCode;
  }

  public Set<Scope> getGrantedScopes() {
    var scopes = new LinkedHashSet<Scope>();
    Arrays.stream(grantedScopes).forEach(s -> scopes.add(new Scope(s)));
    return scopes;
  }
}
