// Stand-in for Google Sign-In (it needs Play services on the device and Google's servers). Only
// what the plug-in calls. The last signed-in account is kept in the app's SharedPreferences.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.Arrays;

public final class GoogleSignIn {
  private static final String PREFERENCES = "com.google.android.gms.signin";
  private static final String ACCOUNT_KEY = "account";
  private static final int SIGN_IN_CANCELLED = 12501;
  private static final Gson GSON = new Gson();

  /** The app of the last client made; getSignedInAccountFromIntent is given no context. */
  private static Context appContext;

  private GoogleSignIn() {}

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    appContext = activity.getApplicationContext();
    return new GoogleSignInClient(appContext, options);
  }

  /** The account that the picker answered with, which becomes the last signed-in account. */
  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    var account = data == null ? null
        : (GoogleSignInAccount) data.getSerializableExtra(GoogleSignInClient.EXTRA_ACCOUNT);
    if (account == null) return Task.forException(new ApiException(SIGN_IN_CANCELLED));
    keep(appContext, account);
    return Task.forResult(account);
  }

  public static GoogleSignInAccount getLastSignedInAccount(Context context) {
    var json = preferences(context).getString(ACCOUNT_KEY, null);
    return json == null ? null : GSON.fromJson(json, GoogleSignInAccount.class);
  }

  public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
    return account != null && account.getGrantedScopes().containsAll(Arrays.asList(scopes));
  }

  /** Keeps the account as the last signed-in one, or forgets it when null. */
  static void keep(Context context, GoogleSignInAccount account) {
    var editor = preferences(context).edit();
    if (account == null) editor.remove(ACCOUNT_KEY);
    else editor.putString(ACCOUNT_KEY, GSON.toJson(account));
    editor.apply();
  }

  private static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
