// Stand-in for Google Sign-In's options (Google Sign-In needs Play services on the device and
// Google's servers). Only what the plug-in calls.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The scopes a sign-in asks for, and the client ids that an ID token or server auth code is for. */
public class GoogleSignInOptions {
  /** The user's id and basic profile. */
  public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(
      new LinkedHashSet<>(List.of(new Scope("openid"), new Scope("profile"))), null, null, false);

  final Set<Scope> scopes;
  final String idTokenClientId;
  final String serverClientId;
  final boolean forceCodeForRefreshToken;

  private GoogleSignInOptions(Set<Scope> scopes, String idTokenClientId, String serverClientId,
      boolean forceCodeForRefreshToken) {
    this.scopes = Collections.unmodifiableSet(scopes);
    this.idTokenClientId = idTokenClientId;
    this.serverClientId = serverClientId;
    this.forceCodeForRefreshToken = forceCodeForRefreshToken;
  }

  public static final class Builder {
    private final Set<Scope> scopes;
    private String idTokenClientId;
    private String serverClientId;
    private boolean forceCodeForRefreshToken;

    public Builder(GoogleSignInOptions options) {
      scopes = new LinkedHashSet<>(options.scopes);
      idTokenClientId = options.idTokenClientId;
      serverClientId = options.serverClientId;
      forceCodeForRefreshToken = options.forceCodeForRefreshToken;
    }

    public Builder requestEmail() {
      scopes.add(new Scope("email"));
      return this;
    }

    public Builder requestProfile() {
      scopes.add(new Scope("profile"));
      return this;
    }

    public Builder requestScopes(Scope scope, Scope... more) {
      scopes.add(scope);
      Collections.addAll(scopes, more);
      return this;
    }

    public Builder requestIdToken(String clientId) {
      idTokenClientId = clientId;
      return this;
    }

    public Builder requestServerAuthCode(String clientId, boolean forceCodeForRefreshToken) {
      serverClientId = clientId;
      this.forceCodeForRefreshToken = forceCodeForRefreshToken;
      return this;
    }

    public GoogleSignInOptions build() {
      return new GoogleSignInOptions(new LinkedHashSet<>(scopes), idTokenClientId, serverClientId,
          forceCodeForRefreshToken);
    }
  }
}
