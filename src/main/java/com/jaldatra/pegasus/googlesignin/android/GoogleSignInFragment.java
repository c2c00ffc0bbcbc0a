/*
 * Wraps the Google Sign-In client for Unity callers and answers each call through an IUnityTask or
 * IUnityResultTask. Create adds a headless retained fragment bound to the activity. Each sign-in
 * call builds a fresh GoogleSignInClient from its options and keeps it for a later SignOut or
 * RevokeAccess. Interactive SignIn keeps its task pending until onActivityResult brings back the
 * sign-in intent's result, while SignInSilently completes through a listener. Both paths end in
 * SetSignInUnityTask, which sends either the account JSON or an ApiException status code as a
 * string.
 */
package com.jaldatra.pegasus.googlesignin.android;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.jaldatra.pegasus.nativetasks.IUnityResultTask;
import com.jaldatra.pegasus.nativetasks.IUnityTask;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.stream.Stream;

public class GoogleSignInFragment extends Fragment {
  private static final String _kTag = "GoogleSignInFragment";
  private static final Gson _kGson = new Gson();
  /**
   * Request code that ties the result in onActivityResult to the sign-in intent started by SignIn.
   */
  private static final int _kSignInRequestCode = 9001;
  
  public GoogleSignInFragment() {
    // Allow for new instances to be constructed
    // during state restoration.
  }
  
  public String GetAccount(){
    // Returns null when there is no last signed-in account.
    return SerializeAccount(GoogleSignIn.getLastSignedInAccount(_activity));
  }
  
  public static GoogleSignInFragment Create(Activity activity) {
    var fragment = new GoogleSignInFragment();
    fragment.SetActivity(activity);
    FragmentManager fm = activity.getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(fragment, _kTag);
    ft.commit();
    return fragment;
  }
  
  private void SetActivity(Activity activity) {
    _activity = activity;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining the instance keeps the pending task and client across configuration changes.
    setRetainInstance(true);
  }
  
  public void SignInSilently(
    final IUnityResultTask unityTask,
    String clientId,
    boolean requestServerAuthCode,
    boolean requestUserId,
    boolean requestProfile,
    boolean requestEmail,
    boolean forceRefreshToken,
    String[] scopeNames)
  {
    // Replaces any client from an earlier call, so a later SignOut or RevokeAccess uses these
    // options.
    _signInClient = CreateClient(
      clientId,
      requestServerAuthCode,
      requestUserId,
      requestProfile,
      requestEmail,
      forceRefreshToken,
      scopeNames
    );
    
    if (_signInClient == null) {
      // Error message is fake in this case.
      unityTask.SetException("10");
      return;
    }
    
    // Unlike SignIn, this does not check for a pending interactive sign-in.
    // Activity-scoped listener, dropped when the activity stops.
    _signInClient.silentSignIn().addOnCompleteListener(_activity, new OnCompleteListener<GoogleSignInAccount>() {
      @Override
      public void onComplete(Task<GoogleSignInAccount> task) {
        SetSignInUnityTask(unityTask, task);
      }
    });
  }
  
  public void SignIn(
    IUnityResultTask unityTask,
    String clientId,
    boolean requestServerAuthCode,
    boolean requestUserId,
    boolean requestProfile,
    boolean requestEmail,
    boolean forceRefreshToken,
    String[] scopeNames)
  {
    // Only one interactive sign-in may be pending; a second call fails at once and leaves the
    // first task waiting.
    if (_signInUnityTask != null) {
      // ApiException result code
      // 12502 SIGN_IN_CURRENTLY_IN_PROGRESS
      unityTask.SetException("12502");
      return;
    }
    
    _signInClient = CreateClient(
      clientId,
      requestServerAuthCode,
      requestUserId,
      requestProfile,
      requestEmail,
      forceRefreshToken,
      scopeNames
    );
    
    if (_signInClient == null) {
      // Error message is fake in this case.
      unityTask.SetException("10");
      return;
    }
    
    // Stored before the intent starts so onActivityResult can find the task to complete.
    _signInUnityTask = unityTask;
    var intent = _signInClient.getSignInIntent();
    startActivityForResult(intent, _kSignInRequestCode);
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode) {
      case _kSignInRequestCode:
        // The result code is not checked; the outcome comes from the task built from the returned
        // intent, so a failure surfaces as an ApiException status code.
        var signInTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        SetSignInUnityTask(_signInUnityTask, signInTask);
        // Cleared after delivery so the next SignIn is accepted.
        _signInUnityTask = null;
        
        break;
    }
  }
  
  private static void SetSignInUnityTask(
    final IUnityResultTask unityTask, 
    final Task<GoogleSignInAccount> signInTask) 
  {
    try {
      // getResult rethrows a failed sign-in as ApiException, and its numeric status code becomes
      // the error string, matching the codes SignIn sets itself.
      var account = signInTask.getResult(ApiException.class);
      unityTask.SetResult(SerializeAccount(account));
    } catch (ApiException e) {
      unityTask.SetException(String.valueOf(e.getStatusCode()));
    }
  }
  
  public void SignOut(final IUnityTask unityTask) {
    if (_signInClient == null) {
      // With no earlier sign-in, a client with default options is enough. It cannot be null here,
      // because neither token is requested.
      _signInClient = CreateClient(null, false, false, false, false, false, null);
    }
    
    _signInClient.signOut().addOnCompleteListener(
      _activity, 
      new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          // The task's outcome isn't inspected; the Unity task is only told that it finished.
          unityTask.SetComplete();
        }
      });
  }
  
  public void RevokeAccess(final IUnityTask unityTask) {
    if (_signInClient == null) {
      _signInClient = CreateClient(null, false, false, false, false, false, null);
    }
    
    _signInClient.revokeAccess().addOnCompleteListener(
      _activity, 
      new OnCompleteListener<Void>() {
        @Override
        public void onComplete(Task<Void> task) {
          unityTask.SetComplete();
        }
      });
  }
  
  /**
   * Returns false when there is no last account. Otherwise each name becomes a Scope, and the
   * account must hold all of them.
   */
  public boolean HasPermissions(String[] scopeNames) {
    var lastAccount = GoogleSignIn.getLastSignedInAccount(_activity);
    if (lastAccount == null) return false;
    
    Scope[] scopes = Stream.of(scopeNames).map(s -> new Scope(s)).toArray(Scope[]::new);
    return GoogleSignIn.hasPermissions(lastAccount, scopes);
  }
  
  private GoogleSignInClient CreateClient(
    String clientId, 
    boolean requestServerAuthCode,
    boolean requestUserId,
    boolean requestProfile,
    boolean requestEmail,
    boolean forceRefreshToken,
    String[] scopeNames) 
  {
    // Starts from the default sign-in options and adds each requested item.
    var optionsBuilder = new GoogleSignInOptions.Builder(
      GoogleSignInOptions.DEFAULT_SIGN_IN);
    
    if (requestServerAuthCode) {
      // Server auth codes and ID tokens both need a client ID; without one this returns null and
      // the callers fail the task with 10. For example, requestUserId true with clientId null
      // gives null before any options are built.
      if (clientId == null || clientId.isEmpty()) return null;
      optionsBuilder.requestServerAuthCode(clientId, forceRefreshToken);
    }
    
    if (requestUserId) {
      if (clientId == null || clientId.isEmpty()) return null;
      optionsBuilder.requestIdToken(clientId);
    }
    
    if (requestProfile) optionsBuilder.requestProfile();
    if (requestEmail) optionsBuilder.requestEmail();
    
    if (scopeNames != null) {
       // Each name is requested as its own Scope.
       for (var scopeName : scopeNames) optionsBuilder.requestScopes(new Scope(scopeName));
    }
    
    var options = optionsBuilder.build();
    return GoogleSignIn.getClient(_activity, options);
  }
  
  private static String SerializeAccount(GoogleSignInAccount account) {
    if (account == null) return null;
    var serializableAccount = new GoogleSerializableAccount(account);
    return _kGson.toJson(serializableAccount);
  }
  
  /**
   * _signInUnityTask stays set from SignIn until onActivityResult delivers its result.
   */
  private Activity _activity;
  private IUnityResultTask _signInUnityTask;
  private GoogleSignInClient _signInClient;
}
