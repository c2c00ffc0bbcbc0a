/*
 * Runs an Apple sign-in through an in-app web view and reports the outcome to a Unity task. Create
 * attaches a headless retained fragment and builds the web view. SignIn records one pending
 * AppleSignInAuthRequest and shows the authorize page. The web view passes each request and key
 * press back here: a URL starting with the redirect URI is parsed and ends the attempt, and Back
 * either steps back or cancels. OnSuccess and OnFailure guard the pending request with the
 * instance lock, complete its task once and clear it, so the next SignIn can start.
 */
package com.jaldatra.pegasus.applesignin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;

import com.jaldatra.pegasus.nativetasks.IUnityResultTask;
import com.google.gson.Gson;

public class AppleSignInFragment extends Fragment implements AppleSignInWebView.IHandler {
  private static final String _kTag = "AppleSignInFragment";
  private static final Gson _kGson = new Gson();
  
  /**
   * Error value Apple puts in the redirect when the user cancels; it is reported to Unity as the
   * shorter Cancelled code.
   */
  private static final String _kAppleErrorCancelled = "user_cancelled_authorize";
  
  /**
   * Error strings this class passes to Unity tasks through SetException.
   */
  private static final String _kErrorCancelled = "Cancelled";
  private static final String _kErrorSignInCurrentlyInProgress = "SignInCurrentlyInProgress";
  private static final String _kErrorInvalidResponse = "InvalidResponse";
  private static final String _kErrorRequestStateMismatch = "RequestStateMismatch";
  
  public AppleSignInFragment() {
    // Allow for new instances to be constructed
    // during state restoration.
  }
  
  /**
   * The activity reference and web view are set on the instance directly rather than through the
   * commit, so SignIn can be called on the returned fragment right away.
   */
  public static AppleSignInFragment Create(Activity activity) {
    var fragment = new AppleSignInFragment();
    fragment.SetActivity(activity);
    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(fragment, _kTag);
    ft.commit();
    
    return fragment;
  }
  
  private void SetActivity(Activity activity) {
    _activity = activity;
    _webView = new AppleSignInWebView(_activity, this);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the pending request and web view across configuration changes
    // instead of recreating the fragment.
    setRetainInstance(true);
  }
  
  public synchronized void SignIn(IUnityResultTask unityTask, String webServiceId, String redirectUri) {
    // Only one request at a time: a second call fails at once with SignInCurrentlyInProgress and
    // leaves the pending one untouched.
    if (_authRequest != null) {
      unityTask.SetException(_kErrorSignInCurrentlyInProgress);
      return;
    }
    
    _authRequest = new AppleSignInAuthRequest(unityTask, webServiceId, redirectUri);
    _webView.Show(_authRequest.Uri);
  }
  
  @Override
  public synchronized boolean OnInterceptRequest(WebResourceRequest request) {
    if (request == null) return false;
    if (_authRequest == null) return false;
    
    var requestUrl = request.getUrl().toString();
    // Any other URL, such as Apple's own pages, is left to load normally.
    if (!requestUrl.startsWith(_authRequest.RedirectUri)) return false;
    
    // The response is delivered in the URL fragment (response_mode=fragment).
    var fragments = request.getUrl().getFragment().split("&", 3);
    String error = null;
    String state = null;
    String serverAuthCode = null;
    String idToken = null;
    for (var fragment : fragments) {
      // Each part is split at its first '=' only, so a value containing '=' stays whole. Parts
      // without '=' and unknown keys are ignored.
      var e = fragment.split("=", 2);
      if (e.length != 2) continue;
      switch (e[0]) {
        case "error": error = e[1]; break;
        case "state": state = e[1]; break;
        case "code": serverAuthCode = e[1]; break;
        case "id_token": idToken = e[1]; break;
      }
    }
    
    // Order matters: an error reported by Apple wins, then missing fields, then the state check.
    // For example, error=user_cancelled_authorize yields Cancelled, and state=abc with code=x
    // against a stored state of def yields RequestStateMismatch.
    if (error != null) {
      switch (error) {
        case _kAppleErrorCancelled:
          OnFailure(_kErrorCancelled);
          break;
        default:
          OnFailure(error);
          break;
      }
    } else if (state == null || (serverAuthCode == null && idToken == null)) {
      OnFailure(_kErrorInvalidResponse);
    } else if (!state.equals(_authRequest.State)) {
      OnFailure(_kErrorRequestStateMismatch);
    } else {
      OnSuccess(idToken, serverAuthCode);
    }
    
    // True even on failure, because the redirect has been handled and must not load.
    return true;
  }
  
  @Override
  public boolean OnKey(View v, int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        if (event.getAction() != KeyEvent.ACTION_UP) return false;
        if (!_webView.TryGoBack()) OnFailure(_kErrorCancelled);
        return true;
      default: return false;
    }
  }
  
  private synchronized void OnSuccess(String idToken, String serverAuthCode) {
    // Does nothing once the request is cleared, so the task is completed at most once, even when
    // the redirect (web view thread) and Back (UI thread) race.
    if (_authRequest == null) return;
    _authRequest.UnityTask.SetResult(SerializeAccount(idToken, serverAuthCode));
    ClearRequest();
  }
  
  /**
   * Same once-only guard as OnSuccess. The exception string is either one of the constants above
   * or Apple's raw error value.
   */
  private synchronized void OnFailure(String exception) {
    if (_authRequest == null) return;
    
    _authRequest.UnityTask.SetException(exception);
    ClearRequest();
  }
  
  /**
   * Called only with the lock held. Clearing the request is what lets SignIn accept a new call,
   * while Hide finishes later on the UI thread.
   */
  private void ClearRequest() {
    _webView.Hide();
    _authRequest = null;
  }
  
  /**
   * Set only through Create.
   */
  private Activity _activity;
  private AppleSignInAuthRequest _authRequest;
  private AppleSignInWebView _webView;
  
  /**
   * Gson writes the fields under their names, IdToken and ServerAuthCode, and by default leaves
   * out a null one.
   */
  private static String SerializeAccount(String idToken, String serverAuthCode) {
    var account = new AppleSerializableAccount(idToken, serverAuthCode);
    return _kGson.toJson(account);
  }
}
