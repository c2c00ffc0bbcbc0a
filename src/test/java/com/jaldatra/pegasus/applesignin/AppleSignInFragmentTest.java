package com.jaldatra.pegasus.applesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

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

  /** The overlay's web view, or null once it is hidden. */
  private WebView ShownWebView() {
    ViewGroup content = _activity.findViewById(android.R.id.content);
    var overlay = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    return overlay.getChildCount() == 0 ? null : (WebView) overlay.getChildAt(0);
  }

  private String RequestState() {
    return Uri.parse(shadowOf(ShownWebView()).getLastLoadedUrl()).getQueryParameter("state");
  }

  /** A page request, as the web view hands it to its client. */
  private WebResourceResponse Load(String url) {
    var webView = ShownWebView();
    var uri = Uri.parse(url);
    var request = new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return true; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
    return shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request);
  }

  private boolean PressBack(int action) {
    return _fragment.OnKey(ShownWebView(), KeyEvent.KEYCODE_BACK, new KeyEvent(action, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void theRedirectWithTheRequestsStateGivesTheAccount() {
    var task = SignIn();
    var second = SignIn();
    assertEquals(List.of("exception SignInCurrentlyInProgress"), second.Calls);
    assertNull(Load("https://appleid.apple.com/auth/authorize/next"));
    assertTrue(task.Calls.isEmpty());

    assertNotNull(Load(_kRedirectUri + "#code=c.0=1&id_token=t.1&state=" + RequestState()));
    assertEquals(1, task.Calls.size());
    var account = new Gson().fromJson(task.Calls.get(0).substring("result ".length()), JsonObject.class);
    assertEquals("t.1", account.get("IdToken").getAsString());
    assertEquals("c.0=1", account.get("ServerAuthCode").getAsString());
    assertNull(ShownWebView());
  }

  @Test
  public void aRedirectWithAnErrorOrWithoutItsFieldsFails() {
    var cases = Map.of(
      "error=user_cancelled_authorize&state=%s", "Cancelled",
      "error=invalid_client&state=%s", "invalid_client",
      "code=c&id_token=t&state=another", "RequestStateMismatch",
      "state=%s", "InvalidResponse",
      "code=c&id_token=t", "InvalidResponse");
    cases.forEach((fragment, error) -> {
      var task = SignIn();
      Load(_kRedirectUri + "#" + String.format(fragment, RequestState()));
      assertEquals(fragment, List.of("exception " + error), task.Calls);
    });
  }

  @Test
  public void backWalksThePageHistoryThenCancels() {
    var task = SignIn();
    var page = shadowOf(ShownWebView());
    page.pushEntryToHistory(page.getLastLoadedUrl());
    page.pushEntryToHistory("https://appleid.apple.com/auth/authorize/next");
    assertFalse(PressBack(KeyEvent.ACTION_DOWN));
    assertTrue(PressBack(KeyEvent.ACTION_UP));
    assertTrue(task.Calls.isEmpty());

    assertTrue(PressBack(KeyEvent.ACTION_UP));
    assertEquals(List.of("exception Cancelled"), task.Calls);
    assertNull(ShownWebView());
  }
}
