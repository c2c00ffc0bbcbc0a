/*
 * Checks Apple sign-in through the fragment's web-view overlay. A redirect to the redirect URI
 * that carries the request's state, a code and an ID token finishes the sign-in with an account.
 * An error, a wrong state or missing fields fail it instead. ApplePage hands URLs to the web
 * view's client as page loads, and each test reads the plug-in's calls from a RecordingTask. setUp
 * idles the main looper after Create so the fragment is attached before any SignIn.
 */
package com.jaldatra.pegasus.applesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaldatra.pegasus.nativetasks.RecordingTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppleSignInFragmentTest {
  private static final String _kRedirectUri = "https://game.example/apple/callback";

  private Activity _activity;
  private AppleSignInFragment _fragment;

  @Before
  public void setUp() {
    _activity = Robolectric.buildActivity(Activity.class).setup().get();
    _fragment = AppleSignInFragment.Create(_activity);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private RecordingTask SignIn() {
    var task = new RecordingTask();
    _fragment.SignIn(task, "com.example.game.service", _kRedirectUri);
    return task;
  }

  /** Apple's redirect, with the request's state in place of %s. */
  private WebResourceResponse Redirect(String fragment) {
    var webView = ApplePage.Shown(_activity);
    // The state read from the page's last loaded URL fills %s, so the redirect echoes what the
    // request sent; a case without %s keeps its own state, because format ignores the unused
    // argument.
    return ApplePage.Load(webView, _kRedirectUri + "#" + String.format(fragment, ApplePage.RequestState(webView)));
  }

  private boolean PressBack(int action) {
    return _fragment.OnKey(ApplePage.Shown(_activity), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void theRedirectWithTheRequestsStateGivesTheAccount() {
    var task = SignIn();
    var second = SignIn();
    assertEquals(List.of("exception SignInCurrentlyInProgress"), second.Calls);
    // A page inside Apple's flow that is not the redirect gets null, so the web view loads it
    // itself and the sign-in stays pending.
    assertNull(ApplePage.Load(ApplePage.Shown(_activity), "https://appleid.apple.com/auth/authorize/next"));
    assertTrue(task.Calls.isEmpty());

    var webView = ApplePage.Shown(_activity);
    // The code value c.0=1 comes back whole, so a field's value runs past a later = sign; the web
    // view is destroyed and the overlay removed.
    assertNotNull(Redirect("code=c.0=1&id_token=t.1&state=%s"));
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals(1, task.Calls.size());
    var account = new Gson().fromJson(task.Calls.get(0).substring("result ".length()), JsonObject.class);
    assertEquals("t.1", account.get("IdToken").getAsString());
    assertEquals("c.0=1", account.get("ServerAuthCode").getAsString());
    assertNull(ApplePage.Shown(_activity));
  }

  @Test
  public void aRedirectWithAnErrorOrWithoutItsFieldsFails() {
    // The third case sends a state other than the request's, and the last sends both fields with
    // no state, and each gets a different error. Each fragment string doubles as the assertion
    // message.
    var cases = Map.of(
      "error=user_cancelled_authorize&state=%s", "Cancelled",
      "error=invalid_client&state=%s", "invalid_client",
      "code=c&id_token=t&state=another", "RequestStateMismatch",
      "state=%s", "InvalidResponse",
      "code=c&id_token=t", "InvalidResponse");
    cases.forEach((fragment, error) -> {
      // Each case can start a new SignIn only because the previous failure ended the pending one;
      // otherwise the task would get SignInCurrentlyInProgress.
      var task = SignIn();
      assertNotNull(Redirect(fragment));
      assertEquals(fragment, List.of("exception " + error), task.Calls);
    });
  }

  @Test
  public void backWalksThePageHistoryThenCancels() {
    var task = SignIn();
    var page = shadowOf(ApplePage.Shown(_activity));
    // Two history entries let the web view go back, so the first released Back steps back a page
    // instead of cancelling.
    page.pushEntryToHistory(page.getLastLoadedUrl());
    page.pushEntryToHistory("https://appleid.apple.com/auth/authorize/next");
    // A press (ACTION_DOWN) is not handled; only the release acts.
    assertFalse(PressBack(KeyEvent.ACTION_DOWN));
    assertTrue(PressBack(KeyEvent.ACTION_UP));
    assertTrue(task.Calls.isEmpty());

    // With one entry left there is no page to go back to, so this release cancels and removes the
    // overlay.
    assertTrue(PressBack(KeyEvent.ACTION_UP));
    assertEquals(List.of("exception Cancelled"), task.Calls);
    assertNull(ApplePage.Shown(_activity));
  }
}
