/*
 * Finishes the Google sign-in intent that the fragment started, using Robolectric's record of
 * started activities. A cancel returns RESULT_CANCELED with no data. A choice returns a fixed
 * account with the scopes the intent asked for, which has an ID token or an auth code only when
 * the intent carried the matching client ID.
 */
package com.jaldatra.pegasus.googlesignin.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

/**
 * Plays Google's account picker, which is not rebuilt: answers the sign-in intent that the
 * fragment started, granting what it asks for, or cancels it.
 */
public class AccountPicker {
  public static void Answer(Activity activity, boolean chooseAccount) {
    // Takes the started intent off Robolectric's queue, so each Answer consumes one sign-in, and a
    // sign-in must have been started first.
    var request = shadowOf(activity).getNextStartedActivityForResult().intent;
    if (!chooseAccount) {
      shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
      return;
    }
    var idToken = request.getStringExtra(GoogleSignInClient.EXTRA_ID_TOKEN_CLIENT_ID) != null ? "id-token" : null;
    var authCode = request.getStringExtra(GoogleSignInClient.EXTRA_SERVER_CLIENT_ID) != null ? "auth-code" : null;
    var account = new GoogleSignInAccount("1001", "Rex Ample", "Rex", "Ample", "rex@mail.example",
        "https://photos.example/rex", idToken, authCode, request.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES));
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignInClient.EXTRA_ACCOUNT, account));
  }
}
