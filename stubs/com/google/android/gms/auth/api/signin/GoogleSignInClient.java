// Stand-in for Google Sign-In's client (Google Sign-In needs Play services on the device and
// Google's servers). Only what the plug-in calls. Google's account picker is not rebuilt: whoever
// answers getSignInIntent() plays it.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
  /** Extras of the sign-in intent: what the app asks for. */
  public static final String EXTRA_SCOPES = "scopes";
  public static final String EXTRA_ID_TOKEN_CLIENT_ID = "idTokenClientId";
  public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";
  /** Extra of the picker's answer: the chosen account. */
  public static final String EXTRA_ACCOUNT = "googleSignInAccount";

  private static final int SIGN_IN_REQUIRED = 4;

  private final Context context;
  private final GoogleSignInOptions options;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context;
    this.options = options;
  }

  public Intent getSignInIntent() {
    return new Intent(ACTION_SIGN_IN)
        .putExtra(EXTRA_SCOPES, options.scopes.stream().map(Object::toString).toArray(String[]::new))
        .putExtra(EXTRA_ID_TOKEN_CLIENT_ID, options.idTokenClientId)
        .putExtra(EXTRA_SERVER_CLIENT_ID, options.serverClientId);
  }

  /** The kept account, when it was granted every scope these options ask for. */
  public Task<GoogleSignInAccount> silentSignIn() {
    var account = GoogleSignIn.getLastSignedInAccount(context);
    if (!GoogleSignIn.hasPermissions(account, options.scopes.toArray(new Scope[0]))) {
      return Task.forException(new ApiException(SIGN_IN_REQUIRED));
    }
    return Task.forResult(account);
  }

  public Task<Void> signOut() {
    GoogleSignIn.keep(context, null);
    return Task.forResult(null);
  }

  /** Revoking forgets the account as signing out does: the stand-in keeps no other grant. */
  public Task<Void> revokeAccess() {
    return signOut();
  }
}
