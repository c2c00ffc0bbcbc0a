/*
 * Checks Google sign-in against the stubbed client. A picker answered by AccountPicker gives the
 * account as JSON. A cancel, or a token request without a client ID, fails with a numeric status
 * code in the exception text. Silent sign-in returns the kept account, and sign-out or revoke
 * forgets it. The stub keeps the last account in SharedPreferences, so a fragment created later
 * still sees it.
 */
package com.jaldatra.pegasus.googlesignin.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldatra.pegasus.nativetasks.RecordingTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInFragmentTest {
  private static final String _kGamesScope = "https://www.googleapis.com/auth/games";

  private Activity _activity;
  private GoogleSignInFragment _fragment;

  @Before
  public void setUp() {
    _activity = Robolectric.buildActivity(Activity.class).setup().get();
    _fragment = CreateFragment();
  }

  /**
   * Idling runs the main-looper work that Create leaves queued, so the fragment is ready before it
   * is used.
   */
  private GoogleSignInFragment CreateFragment() {
    var fragment = GoogleSignInFragment.Create(_activity);
    shadowOf(Looper.getMainLooper()).idle();
    return fragment;
  }

  private RecordingTask SignIn(String clientId, boolean requestUserId) {
    var task = new RecordingTask();
    _fragment.SignIn(task, clientId, false, requestUserId, true, true, false, new String[] { _kGamesScope });
    return task;
  }

  @Test
  public void signInGivesTheChosenAccountAndRefusesASecondWhileOneIsPending() {
    assertNull(_fragment.GetAccount());
    assertFalse(_fragment.HasPermissions(new String[] { "email" }));

    var task = SignIn("client-id", true);
    var second = SignIn("client-id", true);
    // 12502 is SIGN_IN_CURRENTLY_IN_PROGRESS, given while the first task still waits for the
    // picker.
    assertEquals(List.of("exception 12502"), second.Calls);
    AccountPicker.Answer(_activity, true);

    assertEquals(1, task.Calls.size());
    var json = task.Calls.get(0).substring("result ".length());
    var account = new Gson().fromJson(json, JsonObject.class);
    assertEquals("1001", account.get("Id").getAsString());
    assertEquals("Rex Ample", account.get("DisplayName").getAsString());
    assertEquals("Rex", account.get("GivenName").getAsString());
    assertEquals("Ample", account.get("FamilyName").getAsString());
    assertEquals("rex@mail.example", account.get("Email").getAsString());
    assertEquals("https://photos.example/rex", account.get("PhotoUrl").getAsString());
    assertEquals("id-token", account.get("IdToken").getAsString());
    // The request carried no server client ID, so AccountPicker gave no auth code and the field is
    // absent from the JSON.
    assertFalse(account.has("ServerAuthCode"));
    var scopes = new HashSet<String>();
    account.getAsJsonArray("GrantedScopes").forEach(scope -> scopes.add(scope.getAsString()));
    // The picker grants exactly the scopes the intent asked for, so the request carried openid,
    // profile and email beside the games scope.
    assertEquals(Set.of("openid", "profile", "email", _kGamesScope), scopes);

    // GetAccount returns the same JSON string that the result carried.
    assertEquals(json, _fragment.GetAccount());
    assertTrue(_fragment.HasPermissions(new String[] { "email", _kGamesScope }));
    assertFalse(_fragment.HasPermissions(new String[] { "https://www.googleapis.com/auth/drive" }));
  }

  @Test
  public void aTokenAskedForWithoutAClientIdFailsWithDeveloperError() {
    // A null client ID on sign-in and an empty one on silent sign-in both give 10,
    // DEVELOPER_ERROR.
    assertEquals(List.of("exception 10"), SignIn(null, true).Calls);

    var silent = new RecordingTask();
    _fragment.SignInSilently(silent, "", true, false, false, false, false, null);
    assertEquals(List.of("exception 10"), silent.Calls);
  }

  @Test
  public void aCancelledPickerFailsTheSignInAndLetsTheNextOneStart() {
    var task = SignIn("client-id", false);
    AccountPicker.Answer(_activity, false);
    // 12501 is the stub's cancel code, given for a result with no account.
    assertEquals(List.of("exception 12501"), task.Calls);
    assertNull(_fragment.GetAccount());

    // The next sign-in starts normally, so the cancel ended the pending one.
    var next = SignIn("client-id", false);
    AccountPicker.Answer(_activity, true);
    assertTrue(next.Calls.get(0).startsWith("result "));
  }

  @Test
  public void signInSilentlyGivesTheKeptAccountOrSignInRequired() {
    var none = new RecordingTask();
    _fragment.SignInSilently(none, null, false, false, true, true, false, null);
    // 4 is SIGN_IN_REQUIRED, because no account is kept yet.
    assertEquals(List.of("exception 4"), none.Calls);

    SignIn("client-id", false);
    AccountPicker.Answer(_activity, true);
    var silent = new RecordingTask();
    _fragment.SignInSilently(silent, null, false, false, true, true, false, null);
    // Silent sign-in answers at once with the kept account, the same JSON that GetAccount gives.
    assertEquals(List.of("result " + _fragment.GetAccount()), silent.Calls);
  }

  @Test
  public void signOutAndRevokeAccessCompleteAndForgetTheAccount() {
    SignIn("client-id", false);
    AccountPicker.Answer(_activity, true);
    var signOut = new RecordingTask();
    _fragment.SignOut(signOut);
    assertEquals(List.of("complete"), signOut.Calls);
    assertNull(_fragment.GetAccount());

    SignIn("client-id", false);
    AccountPicker.Answer(_activity, true);
    // A fragment made after the sign-in, with no client of its own yet.
    var revoke = new RecordingTask();
    // A fresh fragment revokes the account kept by _fragment's sign-in, and _fragment then sees it
    // gone, so the account lives in shared storage rather than in either fragment.
    CreateFragment().RevokeAccess(revoke);
    assertEquals(List.of("complete"), revoke.Calls);
    assertNull(_fragment.GetAccount());
  }
}
